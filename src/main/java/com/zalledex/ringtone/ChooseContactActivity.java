/*
 * Lists the contacts that have a phone number and, when one is tapped, stores the sound uri this
 * activity was started with as that contact's custom ringtone. Building the list needs
 * READ_CONTACTS: checkReadContactsPermission builds it at once when that permission is granted,
 * and otherwise onRequestPermissionsResult builds it after the grant. On Android 8.0 and later,
 * WRITE_CONTACTS is requested once the list exists. queryContacts serves both the first load and
 * each search text, and the search box swaps the adapter's cursor. A tap reads the row back from
 * the adapter's cursor, writes the ringtone through the content resolver, shows a toast and
 * finishes.
 */
package com.zalledex.ringtone;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.util.RingtoneSettings;

public class ChooseContactActivity extends AppCompatActivity
{
	/**
	 * Records a "Permission" event with a "Contact" value of "Yes" or "No" after each permission
	 * request with code 4.
	 */
	private FirebaseAnalytics analytics;

	private SearchView searchView;
	private SimpleCursorAdapter adapter;
	private ListView listView;
	/**
	 * Null when the activity is started without data; a tap on a contact then shows the failure
	 * toast and writes nothing.
	 */
	private Uri ringtoneUri;

	private final String tag = "ChooseContactActivity";

	private AdView adView;

	private Toolbar toolbar;

	/**
	 * The selection always requires HAS_PHONE_NUMBER > 0. A non-empty query adds a name match: for
	 * example, "an" gives "(HAS_PHONE_NUMBER > 0) AND (DISPLAY_NAME LIKE ?)" with the argument
	 * "%an%", which keeps names containing "an". A null or empty query returns every contact with
	 * a number. Rows are sorted starred first, then by contact count and most recent contact, then
	 * by name A to Z.
	 */
	private Cursor queryContacts(String query)
	{
		ContentResolver cr = getContentResolver();
		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = null;

		// common selection
		selection.append("(");
		selection.append("HAS_PHONE_NUMBER").append(" > 0");
		selection.append(")");
		// filter contacts by name
		if (query != null && query.length() > 0)
		{
			selection.append(" AND ");
			selection.append("(");
			selection.append("DISPLAY_NAME");
			selection.append(" LIKE ?").append(")");
			// bound as an argument so quotes typed by the user cannot break the query
			selectionArgs = new String[] { "%" + query + "%" };
		}
		// return cursor
		String order = "STARRED" + " DESC, " +
					   "TIMES_CONTACTED" + " DESC, " +
		               "LAST_TIME_CONTACTED" + " DESC, " +
	                   "DISPLAY_NAME" + " ASC";
		// _ID is required because CursorAdapter needs an _id column, and setRingtoneForContact
		// later reads _ID and DISPLAY_NAME from the same cursor by name.
		String[] projectionBase = new String[] { ContactsContract.Contacts._ID,
										ContactsContract.Contacts.CUSTOM_RINGTONE,
										ContactsContract.Contacts.DISPLAY_NAME,
							         	ContactsContract.Contacts.LAST_TIME_CONTACTED,
							         	ContactsContract.Contacts.STARRED,
							         	ContactsContract.Contacts.TIMES_CONTACTED,
							         	ContactsContract.Contacts.HAS_PHONE_NUMBER };
		Cursor cursor = cr.query(getContactsUri(),
				                 projectionBase,
							     selection.toString(),
							     selectionArgs,
							     order);
		// The caller takes ownership of the returned cursor; both callers hand it to the adapter,
		// whose changeCursor closes the cursor it replaces.
		return cursor;
	}

	private void initContactList()
	{
		try
		{
			// A second grant builds the list again; the old adapter's cursor is closed first.
			if (adapter != null)
			{
				adapter.changeCursor(null);
			}
			// cursor of queried contacts
			Cursor cursor = queryContacts("");
			// adapter
			adapter = new SimpleCursorAdapter(this,
					                          R.layout.contact_row,
					                          cursor,
					                          new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE,
														     ContactsContract.Contacts.STARRED,
														     ContactsContract.Contacts.DISPLAY_NAME },
					                          new int[] { R.id.row_ringtone,
														  R.id.row_starred,
														  R.id.row_display_name },
					                          0);
			// The ringtone icon shows only when the contact has a non-empty custom ringtone, and
			// the star shows only when STARRED is "1". INVISIBLE, unlike GONE, keeps the icon's
			// space in the row. For the display name, returning false lets the adapter set the
			// text itself.
			adapter.setViewBinder(new ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex)
				{
					boolean processed = true;
					String colName = cursor.getColumnName(columnIndex);
					String colValue = cursor.getString(columnIndex);
					
					if(colName.equals(ContactsContract.Contacts.CUSTOM_RINGTONE))
					{
						if(colValue != null && colValue.length() > 0)
						{
							view.setVisibility(View.VISIBLE);
						}
						else
						{
							view.setVisibility(View.INVISIBLE);
						}
					}
					else if(colName.equals(ContactsContract.Contacts.STARRED))
					{
						if(colValue != null && colValue.equals("1"))
						{
							view.setVisibility(View.VISIBLE);
						}
						else
						{
							view.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						processed = false;
					}
					
					return processed;
				}
			});
			// populate list view
			listView.setAdapter(adapter);
			// click action for list items in list view
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					setRingtoneForContact(position);
				}
			});
		}
		catch (SecurityException e)
		{
			Log.e(tag, e.toString());
		}
		catch (NullPointerException ne)
		{
			Log.e(tag, ne.toString());
		}
	}

	private Uri getContactsUri()
	{
	    // Fixed contacts content uri; setRingtoneForContact appends a contact id to it to address
	    // a single row.
	    return Uri.parse("content://com.android.contacts/contacts");
	}

	private void setRingtoneForContact(final int position)
	{
		// The Handler is created on the thread handling the click, so the runnable runs later on
		// that same thread, after the click callback has returned.
		Handler handler = new Handler();
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				// extract contact id and display name of the picked contact
				Cursor cursor = adapter.getCursor();
				// The list position is used directly as the cursor row, because the adapter shows
				// cursor rows one to one in order.
				cursor.moveToPosition(position);
				int contactIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
				int contactNameIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
				String contactId = cursor.getString(contactIdIndex);
				String contactName = cursor.getString(contactNameIndex);

				// update contacts table
				Uri contactsUri = Uri.withAppendedPath(getContactsUri(), contactId);
				ContentValues values = new ContentValues();
				String errorToast = getResources().getText(R.string.failure_contact_ringtone) + " ";
				// Without a sound uri, no write is attempted: the failure toast is shown and the
				// activity closes.
				if(ringtoneUri == null)
				{
					Toast.makeText(ChooseContactActivity.this, errorToast, Toast.LENGTH_SHORT).show();
					finish();
				}
				else
				{
					// The local variable shadows the field; the ringtone is stored as the uri's
					// string form in CUSTOM_RINGTONE.
					String ringtoneUri = ChooseContactActivity.this.ringtoneUri.toString();
					values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri);
					// The row is addressed by the contact id appended to the contacts uri, and
					// writing it needs WRITE_CONTACTS: without it the failure toast is shown.
					try
					{
						getContentResolver().update(
								contactsUri,
								values, null, null);
					}
					catch (SecurityException e)
					{
						Toast.makeText(ChooseContactActivity.this, errorToast, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					String rawToastText = getResources().getText(R.string.success_contact_ringtone).toString();
					// The success toast is the resource text, a space, and the picked contact's
					// display name.
					String successToast = rawToastText + " " + contactName;
					Toast.makeText(ChooseContactActivity.this,
							       successToast,
							       Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};
		handler.post(r);
	}

	private void checkReadContactsPermission() {
		// Both this check and checkWriteContactsPermission use request code 4, so
		// onRequestPermissionsResult treats a write grant the same as a read grant: it builds the
		// list again, checks write access again and logs another event.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// The explanation dialog appears when the user has already declined once. The request
			// is sent only from its OK button, so cancelling the dialog leaves the list empty
			// until the activity is started again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.permission_title)
						.setMessage(R.string.permission_read_contact)
						.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								ActivityCompat.requestPermissions(ChooseContactActivity.this,new String[]{Manifest.permission.READ_CONTACTS}, 4);
							}
						})
						.setCancelable(true)
						.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 4);
			}
		} else {
			initContactList();

			// The write-access request is made only on Android 8.0 and later, and only after the
			// list has been built.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				checkWriteContactsPermission();
			}
		}
	}

	private void checkWriteContactsPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.permission_title)
						.setMessage(R.string.permission_read_contact)
						.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								ActivityCompat.requestPermissions(ChooseContactActivity.this,new String[]{Manifest.permission.WRITE_CONTACTS}, 4);
							}
						})
						.setCancelable(true)
						.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, 4);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_contact_title);

		Intent intent = getIntent();
		// May be null; setRingtoneForContact checks for that at tap time.
		ringtoneUri = intent.getData();

		setContentView(R.layout.choose_contact);

		//Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// view
		listView = (ListView) findViewById(R.id.mainListView);

		// perform queries
		checkReadContactsPermission();

		adView = (AdView) findViewById(R.id.adView);

		if(RingtoneSettings.verboseLog){
			adView.setVisibility(View.GONE);
		}else{
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("9FA33A3C00F9A7E36F1FE57F336CAD1F")
					.addTestDevice("5D57D3BB34BAF8EEF10E4E398EA5210B")
					.addTestDevice("C9B77239D3D4E4D839582CCB88225B99")
					.addTestDevice("DF30721B128E952CF4C1E203401348F0")
					.addTestDevice("C04D033CFB8C2B3E595606933CD522A0")
					.addTestDevice("D9693244A63D46F2F80694D152B352AE")
					.addTestDevice("2D3DFCFBB3A2A3EAA9B3EB3B1246CD76")
					.addTestDevice("2D3FB257AFC9941644D4BE8A6ED68AD6")
					.addTestDevice("45DF61E68FEDA604DF206D172C192FA5")
					.addTestDevice("5A47EC1DCB60E913E74E9EAE132DFD77")
					.addTestDevice("59F552073B2643D83BE8711E77DBD7B7")
					.addTestDevice("EC63AE284733CF5CF66479B9BB6B8C02")
					.addTestDevice("62226CF1573B20E802EA3C0DC14578B6")
					.addTestDevice("B346A34096EFA107C826D8CBC34F9755")
					.addTestDevice("EF4F8AA81D306A01C597C8812BDD78FF")
					.addTestDevice("C013DDB120A2663B17D055AD3E8F8E08")
					.addTestDevice("536384E02BCA4D2C3FC7461C06689E86")
					.addTestDevice("AFE9F308F6E49691F4EE5BBB0DA035C3")
					.addTestDevice("8F7A56259448A9A52FC9A689CF72DBE4")
					.addTestDevice("10492791AA67C8EBB99AD6D357C37511")
					.addTestDevice("AF801FA1651D2337D4CF634A03FDEEC5")
					.addTestDevice("6C3A174931701D6D0CEC13BD70D028DF")
					.build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.search_menu, menu);

		MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);

		SearchManager manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

		searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));

		// The search listener is attached only if read access is already granted when the menu is
		// created; otherwise typing in the search box does not filter the list.
		if(searchView != null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String newText)
				{
					// filter by the key words
					String query = searchView.getQuery().toString();
					adapter.changeCursor(queryContacts(query));
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query)
				{
					// filter by the key words
					String queryString = searchView.getQuery().toString();
					// Each change in the search text runs a fresh query on the UI thread, and
					// changeCursor closes the previous cursor.
					adapter.changeCursor(queryContacts(queryString));
					return true;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);
		}

		return true;
	}

	@Override
	public void onDestroy()
	{
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();

		// Only the adapter's current cursor needs closing here, because each earlier cursor was
		// closed when changeCursor replaced it.
		if(adapter != null)
		{
			Cursor cursor = adapter.getCursor();
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 4: {
				// An empty grantResults array, which Android returns for an interrupted request,
				// counts as a denial and is logged as "No".
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// reinitialize contact list
					initContactList();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						checkWriteContactsPermission();
					}

					Bundle bundle = new Bundle();
					bundle.putString("Contact","Yes");
					analytics.logEvent("Permission",bundle);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("Contact","No");
					analytics.logEvent("Permission",bundle);
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}

/*
 * Shows a list of map entries passed in by the launching intent and lets the user open one in
 * HideFolder, dropping that entry when HideFolder reports success. onCreate casts the "folder"
 * extra into the folders field, and refreshList rebuilds the adapter from a snapshot of that map
 * and switches between the list and an empty-state text. Request code 1234 links the row click in
 * refreshList to onActivityResult, which removes the returned key and rebuilds the list. An ad
 * banner is requested in onCreate and again on configuration change, unless
 * RingtoneSettings.verboseLog is set.
 */
package com.zalledex.ringtone.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.util.RingtoneSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HiddenFolderList extends AppCompatActivity {

    /**
     * Binds each map entry to a row from R.layout.folderlist_row; the resource id passed to super
     * is 0 because getView inflates and fills the row itself instead of using ArrayAdapter's
     * default TextView binding.
     */
    public class FolderAdapter extends ArrayAdapter<Map.Entry<String, Integer>> {
        public FolderAdapter(Context context, ArrayList<Map.Entry<String, Integer>> folders) {
            super(context, 0, folders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            Map.Entry<String, Integer> folder = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflate only when the ListView has no recycled row to hand back; attachToRoot is
                // false because the ListView attaches the row itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.folderlist_row, parent, false);
            }
            // Lookup view for data population
            TextView tvName = (TextView) convertView.findViewById(R.id.row_folder_name);
            TextView tvPath = (TextView) convertView.findViewById(R.id.row_folder_path);

            // Populate the data into the template view using the data object
            tvName.setText(folder.getKey());
            // The key goes in the first field, and the integer value, a space and a localized
            // string go in the second; for example, value 12 gives "12 " followed by that text.
            // getText here resolves to the enclosing activity's Context.getText.
            tvPath.setText(folder.getValue() + " " + getText(R.string.music_file_text));
            // Return the completed view to render on screen
            return convertView;
        }
    }

    private Toolbar toolbar;
    private final String logTag = "HiddenFolderList";
    private ListView listView;
    /**
     * Reassigned on every refreshList call; the click listener reads this field, so it always
     * indexes the adapter that is currently shown.
     */
    FolderAdapter adapter;
    private TextView emptyView;
    /**
     * Supplied by the caller through the intent and changed in place by onActivityResult; rows
     * follow HashMap iteration order, so they are not sorted.
     */
    HashMap<String, Integer> folders;

    private AdView adView;
    private FirebaseAnalytics analytics;

    private void refreshList() {
        // The ArrayList is a snapshot that does not shrink when folders changes later, so every
        // change to folders is followed by another refreshList call.
        final ArrayList<Map.Entry<String,Integer>> entries = new ArrayList<>(folders.entrySet());

        adapter = new FolderAdapter(this, entries);

        // This local variable shadows the listView field, and both refer to the same view id.
        ListView listView = (ListView) findViewById(R.id.mainListView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Map.Entry<String, Integer> folder = adapter.getItem(position);

                Intent intent = new Intent();
                intent.setClass(HiddenFolderList.this, HideFolder.class);
                intent.putExtra("folder", folder.getKey());
                // The request code must match the check in onActivityResult, or the returned key
                // is ignored.
                startActivityForResult(intent, 1234);
            }
        });

        // An empty map hides the list and shows the empty-state text instead.
        if (entries.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel in HideFolder finishes without a result, giving RESULT_CANCELED and null data;
        // checking resultCode first keeps data.getStringExtra from running on null.
        if (resultCode == RESULT_OK && requestCode == 1234) {

            String key = data.getStringExtra("key");
            // The returned path is removed only if it equals a map key exactly; any other path
            // leaves the list unchanged and skips the rebuild.
            if (folders.containsKey(key)) {
                folders.remove(key);
                refreshList();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the list and requests a new ad, repeating the same steps as onCreate.
        refreshList();

        if (RingtoneSettings.verboseLog) {
            adView.setVisibility(View.GONE);
        } else {
            // Requests from the listed test device ids receive test ads from the ads SDK.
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

    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folderlist);

        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up button arrives as android.R.id.home and is handled in onOptionsItemSelected,
        // which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = (ListView) findViewById(R.id.mainListView);
        emptyView = (TextView) findViewById(R.id.textView);

        setTitle(R.string.music_folder_text);

        // Requires the intent to carry a HashMap<String,Integer> under "folder"; the unchecked
        // cast is why the method suppresses warnings.
        Bundle extras = getIntent().getExtras();
        Object object = extras.get("folder");
        folders = (HashMap<String, Integer>)object;

        // Must run after both folders and emptyView are assigned, because refreshList reads both.
        refreshList();

        adView = (AdView) findViewById(R.id.adView);

        // When verboseLog is set, the banner is hidden and no ad request is sent.
        if (RingtoneSettings.verboseLog) {
            adView.setVisibility(View.GONE);
        } else {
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
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and reports the item as handled; every other item is passed
        // to the superclass.
        boolean isConsumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

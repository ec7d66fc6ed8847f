/*
 * Lists the hidden folders returned by ShareHelper.getHiddenFolders as id-to-path entries. Tapping
 * one starts ShowFolder with that id and path, using request code 12345. When ShowFolder returns
 * RESULT_OK, the entry is dropped from folderMap and loadFolders rebuilds the list. folderMap is
 * the state shared by loadFolders and onActivityResult. emptyView must be found before loadFolders
 * runs, because loadFolders toggles it.
 */
package com.zalledex.ringtone.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.zalledex.ringtone.util.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShowFolderList extends AppCompatActivity {
    private final String tag = "ShowFolderList";
    private ListView listView;
    private TextView emptyView;
    private Toolbar toolbar;

    private AdView adView;
    private FirebaseAnalytics analytics;

    /**
     * Keyed by folder id. HashMap iteration order is not defined, so the row order is not
     * guaranteed to stay the same between rebuilds.
     */
    HashMap<Integer, String> folderMap;
    FolderAdapter folderAdapter;

    /**
     * Builds a fresh adapter from a snapshot of folderMap's entries on each call. It keeps the
     * adapter in folderAdapter so the click handler can read the entry at the tapped position.
     */
    private void loadFolders() {
        ArrayList<Map.Entry<Integer, String>> arrayOfFolders = new ArrayList<>(folderMap.entrySet());

        ShowFolderList.FolderAdapter adapter = new ShowFolderList.FolderAdapter(this, arrayOfFolders);
        folderAdapter = adapter;

        ListView listView = (ListView) findViewById(R.id.mainListView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // Item was clicked
                        Map.Entry<Integer, String> item = folderAdapter.getItem(position);
                        Intent intent = new Intent();
                        intent.setClass(ShowFolderList.this, ShowFolder.class);
                        intent.putExtra("id", item.getKey());
                        intent.putExtra("path", item.getValue());
                        // 12345 is the request code that onActivityResult checks for.
                        startActivityForResult(intent, 12345);
                    }
                }
        );

        // Shows the empty-state text instead of the list when no folders remain.
        if (arrayOfFolders.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShowFolder's Cancel, the back action and an unsuccessful delete all give
        // RESULT_CANCELED, so this branch is skipped and data is not read in those cases.
        if (resultCode == Activity.RESULT_OK && requestCode == 12345) {
            int removedId = data.getIntExtra("id", -1);
            String removedPath = data.getStringExtra("path");
            // Checks that the returned path is still stored, then removes the entry by id. If "id"
            // is missing, -1 is used and remove changes nothing. Example: tapping "/a" and then
            // selecting "/a/b" returns "/a/b", which is not stored, so the list is left as it was.
            if (folderMap.containsValue(removedPath)) {
                folderMap.remove(removedId);

                loadFolders();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folderlist);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = (ListView) findViewById(R.id.mainListView);
        // Must be assigned before loadFolders runs in onCreate.
        emptyView = (TextView) findViewById(R.id.textView);

        setTitle(R.string.hidden_folder_text);

        // Loaded once here; afterwards the map changes only through onActivityResult.
        folderMap = ShareHelper.getHiddenFolders(ShowFolderList.this);
        loadFolders();
        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        // Same rule as ShowFolder: verboseLog hides the ad and skips the request.
        if (RingtoneSettings.verboseLog) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest request = new AdRequest.Builder()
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
                    .addTestDevice("6C3A174931701D6D0CEC13BD70D028DF").build();
            adView.loadAd(request);
        }

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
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

    /**
     * Passes 0 as the layout resource because getView inflates folderlist_row itself.
     */
    public class FolderAdapter extends ArrayAdapter<Map.Entry<Integer, String>> {
        public FolderAdapter(Context context, ArrayList<Map.Entry<Integer, String>> folder) {
            super(context, 0, folder);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Map.Entry<Integer, String> folder = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflates a row only when there is no recycled view to reuse.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.folderlist_row, parent, false);
            }
            // Lookup view for data population
            TextView folderName = (TextView) convertView.findViewById(R.id.row_folder_name);
            TextView folderPath = (TextView) convertView.findViewById(R.id.row_folder_path);
            // Populate the data into the template view using the data object
            folderName.setText(folder.getValue());
            // Return the completed view to render on screen
            return convertView;
        }
    }
}

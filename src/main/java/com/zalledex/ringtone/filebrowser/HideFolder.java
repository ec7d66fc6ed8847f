/*
 * A directory browser that lists subfolders and audio files, saves the chosen directory to the
 * "Folder" table and returns its path to the caller. onCreate reads the "folder" extra and passes
 * it to openWithPermission. Once read-storage access is held, openPath or navigateToRoot calls
 * navigateTo, which updates currentDir and RingtoneSettings.musicDirPath and calls fill to rebuild
 * the entries and adapter. Row clicks turn labels back into files and call navigateTo again. The
 * select button calls insertFolder with currentDir and finishes with RESULT_OK and the path under
 * "key" when a row id above zero comes back, otherwise with RESULT_CANCELED.
 */
package com.zalledex.ringtone.filebrowser;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.filebrowser.list.EntryAdapter;
import com.zalledex.ringtone.filebrowser.list.FileEntry;
import com.zalledex.ringtone.util.DatabaseHelper;
import com.zalledex.ringtone.util.RingtoneSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HideFolder extends AppCompatActivity {

    /** the 'mode' of the file finder */
    private enum PathMode {
        /** entries show their full path */
        ABSOLUTE,
        /** entries show their path relative to the current dir */
        RELATIVE
    };

    /** configure mode of operation */
    private final PathMode pathMode = PathMode.RELATIVE;
    private Toolbar toolbar;
    private ListView fileList; //the file list with all folders of dir

    /**
     * The adapter is given this same list, so row position i is entries index i, and the click
     * handler relies on that.
     */
    private List<FileEntry> entries = new ArrayList<FileEntry>(); //container for each entry in fileListView
    /**
     * Stays at the root until navigateTo assigns a directory; the select button saves whatever
     * value this holds.
     */
    private File currentDir = new File("/");

    private Button selectButton;
    private Button cancelButton;
    private AdView adView;
    private FirebaseAnalytics analytics;

    /**
     * The title is set even when file is not a directory; in that case currentDir and the list
     * stay unchanged. The title reads as the absolute path, then " :: ", then the app name.
     */
    private void navigateTo(File file, int position) {
        if (this.pathMode == PathMode.RELATIVE) {
            setTitle(file.getAbsolutePath() +" :: " + getString(R.string.app_name));
        }
        if (file.isDirectory()) {
            currentDir = file;
            // Writes a static shared setting, so the last directory browsed here is visible to
            // other code that reads RingtoneSettings.
            RingtoneSettings.musicDirPath = file.getAbsolutePath();
            // listFiles returns null for an unreadable directory; fill handles that by listing
            // only the special rows.
            fill(file.listFiles());
        }
    }

    /**
     * Rebuilds entries with a current-directory row, an up row when a parent exists, then
     * directories and files whose names end with an audio suffix; all other files are skipped.
     */
    private void fill(File[] files) {
        this.entries.clear();

        //add the current dir entry first
        this.entries.add(new FileEntry(
                this.getString(R.string.current_dir), ContextCompat.getDrawable(this, R.drawable.ic_refresh_blue)));

        // The root has no parent, so no up row is added there.
        if (this.currentDir.getParent() != null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_upward_blue);
            this.entries.add(new FileEntry(getString(R.string.up_one_level), drawable));
        }

        if (files != null) {
            for (File file : files) {
                Drawable drawable;
                if (file.isDirectory()) {
                    drawable = ContextCompat.getDrawable(this, R.drawable.ic_folder_blue);
                } else if (endsWithAny(file.getName(), getResources().getStringArray(R.array.fileEndingAudio))) {
                    drawable = ContextCompat.getDrawable(this, R.drawable.ic_queue_music_blue);
                } else { //Don't display other files!
                    continue;
                }

                switch (this.pathMode) {
                    case RELATIVE:
                        // Strips the current directory's absolute path from each child's path.
                        // With currentDir /sdcard, the child /sdcard/Music gets the label
                        // "/Music"; at the root, "/" has length 1, so /data gets the label "data".
                        int currentPathStringLenght = this.currentDir.getAbsolutePath().length();
                        entries.add(new FileEntry(file.getAbsolutePath().substring(currentPathStringLenght), drawable));
                        break;
                    case ABSOLUTE:
                        entries.add(new FileEntry(file.getPath(), drawable));
                        break;
                }
            }
        }
        // After sorting, row order follows FileEntry's compareTo rather than the order in which
        // rows were added.
        Collections.sort(this.entries);

        // A new adapter is created on each fill, and the listener below is attached again with it.
        EntryAdapter entryAdapter = new EntryAdapter(HideFolder.this);
        entryAdapter.setEntries(entries);

        this.fileList.setAdapter(entryAdapter);
        this.fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels are compared with the two special strings to tell the refresh and up rows
                // apart from real entries.
                String selectedFileString = entries.get(position).getLabel();
                if (selectedFileString.equals(getString(R.string.current_dir))) {
                    // Navigating to the current directory lists it again, which picks up changes
                    // on disk.
                    navigateTo(currentDir,position);
                    return;
                } else if (selectedFileString.equals(getString(R.string.up_one_level))) {
                    navigateUp();
                    return;
                } else {
                    File clickedFile = null;
                    switch (HideFolder.this.pathMode) {
                        case RELATIVE:
                            // Concatenation reverses the prefix strip done in fill: "/sdcard" +
                            // "/Music" gives /sdcard/Music, and "/" + "data" gives /data.
                            clickedFile = new File(HideFolder.this.currentDir.getAbsolutePath()
                                    + entries.get(position).getLabel());
                            break;
                        case ABSOLUTE:
                            clickedFile = new File(entries.get(position).getLabel());
                            break;
                    }
                    if (clickedFile != null) {
                        navigateTo(clickedFile, position);
                    }
                }
            }
        });
    }

    /**
     * Returns true at the first suffix that matches; an empty suffix array gives false.
     */
    private boolean endsWithAny(String target, String[] suffixes) {
        boolean returnValue = false; // default
        for (String suffix : suffixes) {
            if (target.endsWith(suffix)) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Falls back to the root when path is not an existing directory. setSelection(0) then scrolls
     * the list to the top.
     */
    private void openPath(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            navigateTo(file, -1);
        } else {
            navigateToRoot();
        }
        this.fileList.setSelection(0);
    }

    /**
     * With the permission held, the path opens at once. Otherwise the permission is requested with
     * request code 1, possibly after a rationale dialog; cancelling that dialog sends no request.
     */
    private void openWithPermission(final String path) {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_read_storage)
                    .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The code 1 here must match the case in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(HideFolder.this,
                                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    1);
                        }
                    })
                    .setCancelable(true)
                    .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            openPath(path);
        }
    }

    private void navigateToRoot() {
        navigateTo(new File("/"),-1);
    }

    private void navigateUp() {
        if (this.currentDir.getParent() != null) {
            navigateTo(this.currentDir.getParentFile(), -1);
        }
    }

    /**
     * Inserts the path into the "path" column of "Folder" and shows a success or failure toast.
     * Returns -1 when SQLiteDatabase.insert reports an error or an exception is thrown, and the
     * database is closed in finally either way. The caller treats only a value above zero as
     * success.
     */
    long insertFolder(String path) {
        SQLiteDatabase db = null;
        long rowId = -1;
        try {
            db = new DatabaseHelper(this).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("path", path);
            rowId = db.insert("Folder", null, cv);
            if (rowId > 0) {
                Toast.makeText(this, getText(R.string.hidden_successful_text), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getText(R.string.hidden_failure_text), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("HideFolder", e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return rowId;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hiddenfolder);

        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        fileList = (ListView) findViewById(R.id.mainListView);

        // The "folder" extra chooses the starting directory.
        String path = getIntent().getStringExtra("folder");
        openWithPermission(path);

        selectButton = (Button) findViewById(R.id.btnSelect);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the directory being viewed, which is the root if no other directory was
                // opened.
                long result = insertFolder(currentDir.getAbsolutePath());

                Intent intent = new Intent();
                // HiddenFolderList reads this "key" extra and removes the matching entry.
                intent.putExtra("key", currentDir.getAbsolutePath());

                if (result > 0) {
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED, intent);
                }
                finish();
            }
        });

        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });

        adView = (AdView) findViewById(R.id.adView);

        if (RingtoneSettings.verboseLog) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9FA33A3C00F9A7E36F1FE57F336CAD1F")
                    .addTestDevice("C9B77239D3D4E4D839582CCB88225B99")
                    .addTestDevice("5D57D3BB34BAF8EEF10E4E398EA5210B")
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
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // Pauses the banner while the activity is in the background; onResume resumes it.
        adView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated as a denial. On a grant, browsing starts at the root rather than at the
                // path from the intent.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    navigateToRoot();

                    Bundle bundle = new Bundle();
                    // The outcome is logged as a "Permission" event whose "Storage" value is "Yes"
                    // or "No".
                    bundle.putString("Storage", "Yes");
                    analytics.logEvent("Permission", bundle);
                } else {

                    Bundle bundle = new Bundle();
                    bundle.putString("Storage", "No");
                    analytics.logEvent("Permission", bundle);
                }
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

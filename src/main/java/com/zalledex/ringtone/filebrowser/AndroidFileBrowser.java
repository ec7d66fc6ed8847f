package com.zalledex.ringtone.filebrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.filebrowser.list.EntryAdapter;
import com.zalledex.ringtone.filebrowser.list.FileEntry;
import com.zalledex.ringtone.util.RingtoneSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This activity is used to browse the Android file system and manually select a sound file to edit.
 */
public class AndroidFileBrowser extends AppCompatActivity {
	
	/**
	 * This enum is used to determine the format of the currently loaded
	 * file path.<br/>
	 * {@link PathMode#ABSOLUTE} - Complete file path is displayed in the list<br/>
	 * {@link PathMode#RELATIVE} - File path relative to the current parent directory
	 *										 is displayed in the list.
	 * 
	 */
	private enum PathMode {
		ABSOLUTE,
		RELATIVE
	}

    private ListView listView;
    private Toolbar toolbar;
    private FirebaseAnalytics analytics;
    /**
     * Fixed at RELATIVE, so only the RELATIVE branches of the switches below ever run, and list
     * labels are paths relative to currentDir.
     */
    private final PathMode pathMode = PathMode.RELATIVE;
    private List<FileEntry> entries = new ArrayList<FileEntry>();
    /**
     * Starts at the filesystem root until a directory is loaded. The click handler rebuilds child
     * paths from this field.
     */
    private File currentDir = new File("/");
    private AdView adView;

    /**
     * Select the file to open in the Audio Editor.
     *
     * @param file The file to be processed by the editor.
     */
    private void openInEditor(File file) {
        // This makes the assumption that the 'file' variable is of a valid file
        String path = file.getAbsolutePath();

        // If starting the editor throws, finish() is skipped and the browser stays open on the
        // same directory.
        try {
            // The data URI is the bare absolute path with no scheme. The component is set
            // explicitly, so only that editor class receives the intent.
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
            intent.putExtra("was_get_content_intent", false);
            intent.setClassName("com.zalledex.ringtone", "com.zalledex.ringtone.RingdroidEditActivity");
            startActivityForResult(intent, 1);
            // The browser closes right after launching, so no result for request code 1 is handled
            // here.
            finish();
        } catch (Exception e) {
            Log.e("AndroidFileBrowser", "Couldn't start editor", e);
        }
    }

    /**
     * @param file     the File Handle for the entry selected in the list
     * @param position the position in the list
     */
    private void openEntry(File file, int position) {
        // Prepares the title for this activity
        if (pathMode == PathMode.RELATIVE) {
            // The title is rewritten before the directory check, so selecting a file also changes
            // it just before the editor opens.
            setTitle(file.getAbsolutePath() + " :: " + getString(R.string.app_name));
        }

        // position is read only for non-directories. Callers pass -1 when the target is expected
        // to be a directory.
        if (file.isDirectory()) {
            // Selected entry is a directory
            currentDir = file;

            // This static path is shared state: onDestroy persists it, and loadInitialDirectory
            // reopens it when openLastFolder is set.
            RingtoneSettings.musicDirPath = file.getAbsolutePath();
            // listFiles() returns null for an unreadable directory. showFiles then lists only the
            // navigation rows.
            showFiles(file.listFiles());
        } else {
            // Selected entry is a file; forward it to the selected handler
            openInEditor(new File(currentDir.getAbsolutePath() + entries.get(position).getLabel()));
        }
    }

    /**
     * All directories and audio files in the current directory are displayed in the list,
     * together with entries to refresh and to go up one level.
     *
     * @param pFiles The files within the current directory.
     */
    private void showFiles(File[] pFiles) {
        // The same list object is refilled on every call and read by the click listener, so click
        // positions stay aligned with the adapter set below.
        entries.clear();

        entries.add(new FileEntry(getString(R.string.current_dir), ContextCompat.getDrawable(this, R.drawable.ic_refresh_blue)));
        // The up row is hidden at the filesystem root and at the external storage root, so upward
        // browsing stops at storage.
        if (currentDir.getParent() != null && currentDir.equals(Environment.getExternalStorageDirectory()) == false) {
            entries.add(new FileEntry(getString(R.string.up_one_level), ContextCompat.getDrawable(this, R.drawable.ic_arrow_upward_blue)));
        }

        if (pFiles != null) {
            for (File file : pFiles) {
                final Drawable icon;
                // Directories are always listed. Other files are listed only when their name ends
                // with a fileEndingAudio extension; all remaining files are skipped.
                if (file.isDirectory()) {
                    icon = ContextCompat.getDrawable(this, R.drawable.ic_folder_blue);
                } else if (hasAudioExtension(file.getName(), getResources().getStringArray(R.array.fileEndingAudio))) {
                    icon = ContextCompat.getDrawable(this, R.drawable.ic_queue_music_blue);
                } else {
                    continue;
                }

                switch (pathMode) {
                    case ABSOLUTE:
                        entries.add(new FileEntry(file.getPath(), icon));
                        break;
                    case RELATIVE:
                        // With currentDir "/storage/emulated/0" (length 19),
                        // "/storage/emulated/0/Music" becomes "/Music". With currentDir "/"
                        // (length 1), "/Music" becomes "Music". In both cases currentDir's path
                        // plus the label gives the full path again.
                        int currentPathStringLenght = currentDir.getAbsolutePath().length();
                        entries.add(new FileEntry(file.getAbsolutePath().substring(currentPathStringLenght), icon));
                        break;
                }
            }
        }
        // Sorting uses FileEntry's natural order and can move the two navigation rows too. That is
        // why clicks recognise those rows by label, not by index.
        Collections.sort(entries);

        EntryAdapter adapter = new EntryAdapter(this);
        adapter.setEntries(entries);
        listView.setAdapter(adapter);

        // Set a listener for the whole list and get the selected item through the position parameter
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // This listener is replaced on every showFiles call and reads entries at click time.
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                String selectionLabel = entries.get(position).getLabel();
                // Navigation rows are matched by their localized label text.
                if (selectionLabel.equals(getString(R.string.current_dir))) {
                    // Refresh
                    openEntry(currentDir, position);
                } else if (selectionLabel.equals(getString(R.string.up_one_level))) {
                    // Go up
                    goUp();
                } else {
                    // User wants to browse one of the entries
                    File file = null;
                    // Rebuilds the absolute path from the label, as in the worked example in the
                    // listing above.
                    switch (pathMode) {
                        case ABSOLUTE:
                            file = new File(entries.get(position).getLabel());
                            break;
                        case RELATIVE:
                            file = new File(currentDir.getAbsolutePath() + entries.get(position).getLabel());
                            break;
                    }

                    // file stays null only if pathMode matches neither case.
                    if (file != null) {
                        openEntry(file, position);
                    }
                }
            }

        });

    }


    /**
     * Checks if a file name has one of the specified extensions. (Any file
     * could have any name with a valid extension, so only check the last part)
     *
     * @param pName       The file name that has to be checked.
     * @param pExtensions The valid extensions.<br />
     *                    e.g. new String[] { ".mp3", ".PHP", ".jsp", ".PdF" }
     * @return True if the file name matches one of the extensions, false if not.
     */
    private boolean hasAudioExtension(String pName, String[] pExtensions) {
        // An empty extension array yields false. An empty string entry matches every name, because
        // endsWith("") is always true. Matching is case-sensitive, so ".mp3" does not match
        // "SONG.MP3".
        boolean status = false;
        int pExtensionsLength = pExtensions.length;
        for (int i = 0; i < pExtensionsLength; i++) {
            if (pName.endsWith(pExtensions[i])) {
                status = true;
                break;
            }
        }

        return status;
    }

    private void goToStorageRoot() {
        openEntry(new File(Environment.getExternalStorageDirectory().getAbsolutePath()), -1);
    }

    private void goUp() {
        // getParent() is null only at the filesystem root, where this does nothing.
        if (currentDir.getParent() != null) {
            openEntry(currentDir.getParentFile(), -1);
        }
    }
    /**
     * With openLastFolder off, the saved path is ignored. With it on, a saved path that is no
     * longer a directory falls back to the storage root.
     */
    private void loadInitialDirectory() {
        if (!RingtoneSettings.openLastFolder) {
            goToStorageRoot();
        } else {
            File startDir = new File(RingtoneSettings.musicDirPath);
            if (startDir.isDirectory()) {
                openEntry(startDir, -1);
            } else {
                goToStorageRoot();
            }
        }
        // Scrolls to the first row of the new listing.
        listView.setSelection(0);
    }

    private void checkStoragePermission() {
        // Without the permission nothing is listed here. Loading resumes from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system says a rationale should be
            // shown. Only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_read_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AndroidFileBrowser.this,
                                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                        1);
                            }
                        })
                        .setCancelable(true)
                        .show();

            } else {
                // Request code 1 must match the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            // Permission has already been granted
            loadInitialDirectory();
        }
    }

    /**
     * Loads the initial directory once read access to the storage is granted and logs the outcome.
     *
     * @param pRequestCode       The request code passed in
     * @param pPermissions       The requested permissions.
     * @param pGrantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        // Only the first grant result is checked, since a single permission is requested. A denial
        // leaves the list empty. Both outcomes log a "Permission" event.
        switch (pRequestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadInitialDirectory();
                    Bundle params = new Bundle();
                    params.putString("Storage", "Yes");
                    analytics.logEvent("Permission", params);
                } else {
                    Bundle params = new Bundle();
                    params.putString("Storage", "No");
                    analytics.logEvent("Permission", params);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.androidfilebrowser);

        // Must be set before the permission result arrives, because that callback logs to it.
        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // listView must be assigned before checkStoragePermission, which may load a directory into
        // it immediately.
        listView = (ListView) findViewById(R.id.mainListView);
        checkStoragePermission();

        // Admob Initialization
        adView = (AdView) findViewById(R.id.adView);

        // With verbose logging on, the ad view is hidden and no ad is requested.
        if(RingtoneSettings.verboseLog){
            adView.setVisibility(View.GONE);
        }else {
            // Devices with these ids receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9F64DAA41EFA410F71CFDBD98C972094")
                    .addTestDevice("C9D9279F6EE3431D8A424E59FD0A74A5")
                    .addTestDevice("5D53C680510571C604F0B53EA357C1BD")
                    .addTestDevice("DFF26948A7B26C0A86078BF562F1AF1F")
                    .addTestDevice("C0C316848DDE35061FDBAF7845C24B23")
                    .addTestDevice("D9AD7AC54F0F1986F00C1B350C702B6F")
                    .addTestDevice("2D2253BC4C0985B0C1ADCD19AB27D01E")
                    .addTestDevice("2D3CE45691AD1FEA541718030A6ABDBE")
                    .addTestDevice("45332AB53EFC0877C1474D7ECD77115F")
                    .addTestDevice("5A61AE7EBF26B5F8C0C96C2628CC2DF0")
                    .addTestDevice("59E7F821F249B958DA0CA137E946FDBC")
                    .addTestDevice("ECD372F41173FC65E73B0CBE8E37E41C")
                    .addTestDevice("6232F424AC4424842763851651AF3A7E")
                    .addTestDevice("B349F881D4B4161159CFB3975A265248")
                    .addTestDevice("EF585D2BEFD6FD5E05D245F9F4C88736")
                    .addTestDevice("C0437BBFD74EA47A7B0FFB5C3E2332BD")
                    .addTestDevice("530E2E83A2CB544B0D1DA8B18EFE9EC4")
                    .addTestDevice("AFDAC5BF450E2EA781E2B3E2D787F9C1")
                    .addTestDevice("8FD4995383ED411C378A825236EBC6D1")
                    .addTestDevice("10F5BB1AFAB942102EEC3B67306CEDA0")
                    .addTestDevice("AF38978E3F690631B454439CC6F2246F")
                    .addTestDevice("6CF211627454E8A63B4E40671E84E5C4")
                    .build();
            adView.loadAd(adRequest);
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
     * Saves the path of the last entered directory in the preferences.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Save path in preferences for later usages
        Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        // apply() writes asynchronously. BrowseFolder saves the same static path under the same
        // key.
        prefEditor.putString("browse_path_preference", RingtoneSettings.musicDirPath);
        prefEditor.apply();

        // Releases the ad view before the activity goes away.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Handling of the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The toolbar home button closes the browser instead of moving up one directory.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}

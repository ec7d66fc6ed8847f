/*
 * Lets the user walk the storage tree and pick a directory, which is handed back to the caller.
 * onCreate chooses a start folder from the "type" extra, and checkPermissionAndLoad opens it once
 * read access to storage is confirmed. navigateTo moves currentDir and the shared static
 * RingtoneSettings.musicDirPath, then showFiles rebuilds the entries list and the click listener
 * that calls navigateTo again. The select button returns currentDir, and onDestroy writes
 * musicDirPath to the default preferences.
 */
package com.zalledex.ringtone.filebrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.filebrowser.list.EntryAdapter;
import com.zalledex.ringtone.filebrowser.list.FileEntry;
import com.zalledex.ringtone.util.RingtoneSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseFolder extends AppCompatActivity {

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
    private Button selectButton;
    private Button cancelButton;
    private Toolbar toolbar;
    private FirebaseAnalytics analytics;

    /**
     * Fixed at RELATIVE, so each list label is the child's absolute path with the current
     * directory's path cut off, and a click rebuilds the File by putting that prefix back on.
     */
    private final PathMode pathMode = PathMode.RELATIVE;
    /**
     * The click listener indexes this list by adapter position, so it must hold the same entries,
     * in the same order, as the adapter built from it.
     */
    private List<FileEntry> entries = new ArrayList<FileEntry>();
    /**
     * Stays "/" until the first navigateTo; showFiles, goUp and the select button all read it.
     */
    private File currentDir = new File("/");

    /**
     * @param file     the File Handle for the entry selected in the list
     * @param position the position in the list
     */
    private void navigateTo(File file, int position) {
        // Prepares the title for this activity
        if (pathMode == PathMode.RELATIVE) {
            // The title changes even when the target is not a directory, in which case nothing
            // else below runs and the list stays as it was.
            setTitle(file.getAbsolutePath() + " :: " + getString(R.string.app_name));
        }

        if (file.isDirectory()) {
            // Selected entry is a directory
            currentDir = file;

            // Static path shared with the rest of the app; onDestroy persists it, so the last
            // directory entered is what gets saved.
            RingtoneSettings.musicDirPath = file.getAbsolutePath();
            // listFiles can return null, for example on an unreadable directory; showFiles then
            // lists only the navigation entries.
            showFiles(file.listFiles());
        }
    }

    /**
     * Falls back to the storage root when the configured path is missing or is not a directory,
     * then scrolls the list back to the top.
     */
    private void navigateToPath(String path) {
        File musicFolder = new File(path);
        if (musicFolder.isDirectory()) {
            navigateTo(musicFolder, -1);
        } else {
            goToStorageRoot();
        }
        listView.setSelection(0);
    }

    private void showFiles(File[] pFiles) {
        entries.clear();

        // The refresh and up entries are recognised later only by comparing labels with these
        // strings, so a child whose label equals one of them is handled as navigation.
        entries.add(new FileEntry(getString(R.string.current_dir), ContextCompat.getDrawable(this, R.drawable.ic_refresh_blue)));
        // The up entry is left out at the filesystem root and at the external storage directory,
        // which keeps list navigation from climbing above storage.
        if (currentDir.getParent() != null && currentDir.equals(Environment.getExternalStorageDirectory()) == false) {
            entries.add(new FileEntry(getString(R.string.up_one_level), ContextCompat.getDrawable(this, R.drawable.ic_arrow_upward_blue)));
        }

        if (pFiles != null) {
            for (File file : pFiles) {
                final Drawable icon;
                // Directories are always listed; other files only when their name ends with an
                // entry of fileEndingAudio, and anything else is skipped.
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
                        // Example: with currentDir "/sdcard", length 7, the child "/sdcard/Music"
                        // gets the label "/Music". With currentDir "/", length 1, "/Music" becomes
                        // "Music", and "/" plus "Music" still rebuilds the path.
                        int currentPathStringLenght = currentDir.getAbsolutePath().length();
                        entries.add(new FileEntry(file.getAbsolutePath().substring(currentPathStringLenght), icon));
                        break;
                }
            }
        }
        // Uses FileEntry's own ordering, so the navigation entries may move; sorting before the
        // adapter is built keeps positions in step with entries.
        Collections.sort(entries);

        EntryAdapter adapter = new EntryAdapter(this);
        adapter.setEntries(entries);
        listView.setAdapter(adapter);

        // Set a listener for the whole list and get the selected item through the position parameter
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                String selectionLabel = entries.get(position).getLabel();
                // Refresh calls navigateTo on currentDir, which reads the directory again.
                if (selectionLabel.equals(getString(R.string.current_dir))) {
                    // Refresh
                    navigateTo(currentDir, position);
                } else if (selectionLabel.equals(getString(R.string.up_one_level))) {
                    // Go up
                    goUp();
                } else {
                    // User wants to browse one of the entries
                    File file = null;
                    switch (pathMode) {
                        case ABSOLUTE:
                            file = new File(entries.get(position).getLabel());
                            break;
                        case RELATIVE:
                            // Inverse of the label built above: "/sdcard" + "/Music" gives
                            // "/sdcard/Music".
                            file = new File(currentDir.getAbsolutePath() + entries.get(position).getLabel());
                            break;
                    }

                    if (file != null) {
                        // For an audio file this only changes the title, since navigateTo acts
                        // only on directories.
                        navigateTo(file, position);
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
        // Returns true on the first suffix that matches; an empty extension array gives false.
        // endsWith is case-sensitive, so ".MP3" does not match ".mp3".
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

    /**
     * Without permission, the path argument is not kept: the request uses code 1, and a grant
     * makes onRequestPermissionsResult open the storage root instead. If the rationale dialog is
     * cancelled, no request is made and the list stays empty.
     */
    private void checkPermissionAndLoad(String path) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_read_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(BrowseFolder.this,
                                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                        1);
                            }
                        })
                        .setCancelable(true)
                        .show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            // Permission has already been granted
            navigateToPath(path);
        }
    }


    /**
     * A new File from the storage path, so currentDir will equal getExternalStorageDirectory() and
     * the up entry is hidden there.
     */
    private void goToStorageRoot() {
        navigateTo(new File(Environment.getExternalStorageDirectory().getAbsolutePath()), -1);
    }

    /**
     * Stops only at the filesystem root; unlike the list, this climbs above the storage directory
     * if called from it.
     */
    private void goUp() {
        if (currentDir.getParent() != null) {
            navigateTo(currentDir.getParentFile(), -1);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.browsefolder);

        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = (ListView) findViewById(R.id.mainListView);

        // Start in the folder configured for the requested type
        int browseType = getIntent().getIntExtra("type", 1);
        // Music folder is the default, used when the extra is absent (it defaults to 1) or holds a
        // value other than 1 to 4.
        String targetFolder = RingtoneSettings.musicFolderSetting;
        switch (browseType) {
            case 1:
                targetFolder = RingtoneSettings.musicFolderSetting;
                break;
            case 2:
                targetFolder = RingtoneSettings.ringtoneFolderSetting;
                break;
            case 3:
                targetFolder = RingtoneSettings.notificationFolderSetting;
                break;
            case 4:
                targetFolder = RingtoneSettings.alarmFolderSetting;
                break;
            default:
                break;
        }

        // Loading may finish now or later via the permission callback, so the buttons below are
        // wired regardless of the outcome.
        checkPermissionAndLoad(targetFolder);

        selectButton = (Button) findViewById(R.id.btnSelect);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chosen directory is returned as the action of the result intent
                setResult(RESULT_OK, new Intent().setAction(currentDir.getAbsolutePath()));
                finish();
            }
        });

        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        switch (pRequestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Opens the storage root rather than the folder chosen in onCreate, then
                    // records the outcome as a "Permission" event with "Storage" set to "Yes" or
                    // "No".
                    goToStorageRoot();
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
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Saves the last directory entered under "browse_path_preference"; apply writes
        // asynchronously, so the value may reach storage after the activity is gone.
        Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        prefEditor.putString("browse_path_preference", RingtoneSettings.musicDirPath);
        prefEditor.apply();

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
     * The home button finishes without setResult, so the caller gets RESULT_CANCELED just as with
     * the cancel button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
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

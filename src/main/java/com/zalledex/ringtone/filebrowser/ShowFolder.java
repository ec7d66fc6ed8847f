/*
 * Lets the user browse the file system from a folder given by the launching intent, listing
 * subfolders and audio files, and on Select deletes the Folder table row whose path equals the
 * folder now shown. onCreate checks read-storage permission first. If it is granted, openPath
 * opens the given path, or the root if that is not a directory. Otherwise the list stays empty
 * until onRequestPermissionsResult opens the root. openDirectory sets currentDir and calls
 * populateList, whose click listener turns each row back into a File and calls openDirectory
 * again. currentDir is the state that the list, goUp and the Select button share.
 */
package com.zalledex.ringtone.filebrowser;

import android.Manifest;
import android.app.Activity;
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

public class ShowFolder extends AppCompatActivity {
    /**
     * Fixed to RELATIVE, so the title shows the full path and each row label is the file path with
     * the current directory's prefix cut off.
     */
    private final PathMode mode = PathMode.RELATIVE;
    private ListView listView;
    private Toolbar toolbar;
    private AdView adView;
    private FirebaseAnalytics analytics;
    private Button selectButton;
    private Button cancelButton;
    /**
     * Id from the intent extra "id" (0 when absent), handed back unchanged in the result intent.
     */
    private int folderId;

    private List<FileEntry> entries = new ArrayList<>();
    /**
     * Starts at the root and is replaced only when openDirectory receives a real directory.
     */
    private File currentDir = new File("/");

    /**
     * The title is updated even when dir is not a directory, but currentDir and the list change
     * only for directories. Tapping an audio file therefore changes the title and leaves the
     * listing as it was.
     */
    private void openDirectory(final File dir, final int position) {
        if (mode == PathMode.RELATIVE) {
            setTitle(dir.getAbsolutePath() + " :: " + getString(R.string.app_name));
        }
        if (dir.isDirectory()) {
            this.currentDir = dir;
            // A static field, so the last folder opened stays readable after this activity ends.
            RingtoneSettings.musicDirPath = dir.getAbsolutePath();
            // listFiles returns null for an unreadable folder; populateList then shows only the
            // navigation rows.
            populateList(dir.listFiles());
        }
    }

    /**
     * Rebuilds entries in place and installs a new adapter on each call. The refresh row is always
     * added; the up row is added only when currentDir has a parent, so at "/" there is none.
     */
    private void populateList(File[] files) {
        entries.clear();
        entries.add(new FileEntry(getString(R.string.current_dir), ContextCompat.getDrawable(this, R.drawable.ic_refresh_blue)));
        if (currentDir.getParent() != null) {
            entries.add(new FileEntry(getString(R.string.up_one_level), ContextCompat.getDrawable(this, R.drawable.ic_arrow_upward_blue)));
        }
        if (files != null) {
            for (File file : files) {
                Drawable drawable = null;
                if (file.isDirectory()) {
                    drawable = ContextCompat.getDrawable(this, R.drawable.ic_folder_blue);
                } else {
                    // Files are kept only if their name ends with a suffix from the
                    // fileEndingAudio array, which is read again for every file; folders are
                    // always kept.
                    boolean endsWithAny = endsWithAny(file.getName(), getResources().getStringArray(R.array.fileEndingAudio));
                    if (!endsWithAny) continue;
                    drawable = ContextCompat.getDrawable(this, R.drawable.ic_queue_music_blue);
                }
                switch (mode) {
                    case ABSOLUTE:
                        entries.add(new FileEntry(file.getPath(), drawable));
                        break;
                    case RELATIVE:
                        // Example: currentDir "/sdcard" has length 7, so "/sdcard/Music" becomes
                        // "/Music". At the root, length 1 turns "/sdcard" into "sdcard". In both
                        // cases currentDir plus the label rebuilds the full path.
                        int currentPathStringLenght = currentDir.getAbsolutePath().length();
                        entries.add(new FileEntry(file.getAbsolutePath().substring(currentPathStringLenght), drawable));
                        break;
                }
            }
        }
        // Sorts with FileEntry's own ordering, navigation rows included, so their place in the
        // list depends on that ordering. The click handler therefore finds them by label, not by
        // position.
        Collections.sort(entries);
        EntryAdapter adapter = new EntryAdapter(this);
        adapter.setEntries(entries);
        listView.setAdapter(adapter);
        // Reads entries by position, which works because the adapter was given this same list
        // object.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String selectedFileString = entries.get(position).getLabel();
                // Matched by the label text from string resources, so it depends on those labels
                // matching exactly.
                if (selectedFileString.equals(getString(R.string.current_dir))) {
                    // Refresh
                    openDirectory(currentDir, position);
                } else if (selectedFileString.equals(getString(R.string.up_one_level))) {
                    goUp();  // up one level
                } else {
                    File clickedFile = null;
                    switch (mode) {
                        case RELATIVE:
                            // Rebuilds the path by plain concatenation: "/sdcard" + "/Music" gives
                            // "/sdcard/Music", and "/" + "sdcard" gives "/sdcard".
                            clickedFile = new File(currentDir.getAbsolutePath() + entries.get(position).getLabel());
                            break;
                        case ABSOLUTE:
                            clickedFile = new File(entries.get(position).getLabel());
                            break;
                    }
                    if (clickedFile != null)
                        openDirectory(clickedFile, position);
                }
            }
        });
    }

    /**
     * Stops at the first matching suffix. String.endsWith is case-sensitive, so "a.MP3" matches
     * only if the array holds that exact case. An empty array gives false.
     */
    private boolean endsWithAny(String filename, String[] ending) {
        boolean res = false;

        for (String e : ending) {
            if (filename.endsWith(e)) {
                res = true;
                break;
            }
        }
        return res;
    }

    private void openPath(String path) {
        File newFile = new File(path);
        if (newFile.isDirectory()) {
            openDirectory(newFile, -1);
        } else {
            openRootDirectory();
        }
        // Scrolls back to the first row after the new listing is set.
        listView.setSelection(0);

    }

    /**
     * Request code 1 must match the case in onRequestPermissionsResult. When the rationale dialog
     * is cancelled, no request is made and the list stays empty.
     */
    private void checkStoragePermission(final String serializedPath) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title).setMessage(R.string.permission_read_storage)
                        .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ShowFolder.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            }
                        })
                        .setCancelable(true)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            openPath(serializedPath);
        }
    }

    private void openRootDirectory() {
        openDirectory(new File("/"), -1);
    }

    /**
     * Does nothing at the root, where getParent returns null.
     */
    private void goUp() {
        if (currentDir.getParent() != null) {
            openDirectory(currentDir.getParentFile(), -1);
        }
    }

    /**
     * Returns the number of deleted rows, not a row id. It returns 0 when nothing matched and -1
     * if an exception occurred. Only the row whose path equals fullPath is deleted.
     */
    long removeFolder(String fullPath) {
        SQLiteDatabase db = null;
        long newRowId = -1;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            db = dbHelper.getWritableDatabase();
            // The path is bound to the ? placeholder, so only rows whose path column equals
            // fullPath exactly are deleted.
            String selection = "path = ?";
            String[] selectionArgs = {fullPath};
            newRowId = db.delete("Folder", selection, selectionArgs);
            Log.d("ShowFolder", "newRowId = " + newRowId);
            if (newRowId > 0) {
                Toast.makeText(ShowFolder.this, ShowFolder.this.getText(R.string.show_successful_text), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ShowFolder.this, ShowFolder.this.getText(R.string.show_failure_text), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("ShowFolder", e.toString());
        } finally {
            // Runs on both success and failure, so the database is closed even when delete throws.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return newRowId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showfolder);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = (ListView) findViewById(R.id.mainListView);
        Intent intent = getIntent();
        folderId = intent.getIntExtra("id", 0);
        // listView must be assigned before this call, because openPath may fill the list right
        // away when permission is already granted.
        checkStoragePermission(intent.getStringExtra("path"));

        selectButton = (Button) findViewById(R.id.btnSelect);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes the row for the folder currently shown, which can differ from the path
                // passed in if the user navigated. RESULT_OK is set only when at least one row was
                // deleted, and the id and current path are returned either way.
                long newRowId = removeFolder(currentDir.getAbsolutePath());
                Intent intent = new Intent();
                intent.putExtra("id", folderId);
                intent.putExtra("path", currentDir.getAbsolutePath());
                if (newRowId > 0) {
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED, intent);
                }
                finish();
            }
        });

        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        // With verboseLog set, the ad view is hidden and no request is made.
        if (RingtoneSettings.verboseLog) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest request = new AdRequest.Builder()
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
        // Called after super.onPause, mirroring resume in onResume.
        adView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Bundle bundle;
        switch (requestCode) {
            // Only request code 1 is handled. Granting opens the root, not the path from the
            // intent. A Permission analytics event records Storage as "Yes" or "No".
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Lists the root through openDirectory.
                    openRootDirectory();
                    bundle = new Bundle();
                    bundle.putString("Storage", "Yes");
                    analytics.logEvent("Permission", bundle);
                } else {
                    bundle = new Bundle();
                    bundle.putString("Storage", "No");
                    analytics.logEvent("Permission", bundle);
                }
                return;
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

    /**
     * Chooses how row labels are built and read back; RELATIVE is the one used.
     */
    private enum PathMode {
        ABSOLUTE, RELATIVE
    }
}

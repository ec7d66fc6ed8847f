/*
 * Lists audio files from the device media store and from the app's own MusicID3 table as one list,
 * and runs per-track actions on it: preview, editing, deleting, sharing, tag and settings screens,
 * and making a track the default ringtone, notification or alarm. queryTracks builds one WHERE
 * clause and starts both queries; each result reaches the main thread and sets its ready flag, and
 * buildTrackList turns the pair into MusicItem entries once both are in, while queryGeneration
 * discards results of replaced queries. Row taps and menus store a position in the adapter's
 * clickedPosition, which the action methods read.
 */
package com.zalledex.ringtone;

import android.Manifest;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.audio.AudioFormats;
import com.zalledex.ringtone.filebrowser.AndroidFileBrowser;
import com.zalledex.ringtone.filebrowser.HiddenFolderList;
import com.zalledex.ringtone.filebrowser.ShowFolderList;
import com.zalledex.ringtone.myrecorder.SoundRecorder;
import com.zalledex.ringtone.util.AboutActivity;
import com.zalledex.ringtone.util.DatabaseHelper;
import com.zalledex.ringtone.util.DpUtil;
import com.zalledex.ringtone.util.RingtoneSettings;
import com.zalledex.ringtone.util.ScanMusic;
import com.zalledex.ringtone.util.SettingsActivity;
import com.zalledex.ringtone.util.ShareHelper;
import com.zalledex.ringtone.widget.fastscroller.FastScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sdk.manager.core.Mgr;

/**
 * Also serves as the preview player's completion listener: previewRingtone registers this
 * activity, so onCompletion releases the player when a track ends.
 */
public class MusicPicker extends AppCompatActivity implements MediaPlayer.OnCompletionListener {

   FirebaseAnalytics analytics;
   /**
    * Token of the media-store query: queryTracks cancels a pending query with it, and
    * onQueryComplete acts only on results carrying it.
    */
   final int QUERY_TOKEN = 42;
    /**
     * databaseCursor holds the app-database result and mediaStoreCursor the media-store result.
     * After buildTrackList both are closed through the MergeCursor that wraps them.
     */
    Cursor databaseCursor, mediaStoreCursor;
	Configuration configuration;
	/**
	 * Each flag turns true when its cursor arrives. buildTrackList and each new query clear both,
	 * so a rebuild always waits for a fresh pair.
	 */
	boolean databaseCursorReady, mediaStoreCursorReady;
	/**
	 * Counts the queries started. A result that comes back with an older count belongs to a query
	 * that a newer one replaced, and is closed instead of kept.
	 */
	int queryGeneration;
	TrackQueryHandler queryHandler;
	View progressContainer, listContainer;
    static final String[] MUSIC_PROJECTION = new String[]{
        android.provider.MediaStore.Audio.Media._ID,            // 0, long
        MediaStore.Audio.Media.TITLE,                           // 1, string
        MediaStore.Audio.Media.TITLE_KEY,                       // 2, string
        android.provider.MediaStore.Audio.Media.DATA,           // 3, string
        android.provider.MediaStore.Audio.Media.ALBUM,          // 4, string
        android.provider.MediaStore.Audio.Media.ARTIST,         // 5, string
        android.provider.MediaStore.Audio.Media.ARTIST_ID,      // 6, long
        android.provider.MediaStore.Audio.Media.DURATION,       // 7, long
        MediaStore.Audio.Media.TRACK,                           // 8, int
        android.provider.MediaStore.Audio.Media.IS_RINGTONE,    // 9, boolean
        android.provider.MediaStore.Audio.Media.IS_ALARM,       // 10, boolean
        android.provider.MediaStore.Audio.Media.IS_NOTIFICATION,// 11, boolean
        android.provider.MediaStore.Audio.Media.IS_MUSIC,       // 12, boolean
        MediaStore.Audio.Media.SIZE,                            // 13, long
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""    };    // 14, string

    /**
     * Helper for the MusicID3 table: read on a new thread by queryDatabaseAsync, written by
     * deleteTrack.
     */
    private DatabaseHelper database;
    /**
     * Created in onCreate on the main thread; queryDatabaseAsync posts the finished database
     * cursor through it, so onCursorLoaded and buildTrackList run there.
     */
    private Handler mainHandler;
    /**
     * Also created on the main thread; previewRingtone posts the player setup to it, so the
     * synchronous prepare runs there.
     */
    private Handler previewHandler;
    private AdView adView;
    private TextView emptyView;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set false in onCreate and sent as the was_get_content_intent extra with each editor and
     * recorder intent.
     */
    private boolean fromGetContent;
    boolean focused;
    private SearchView searchView;

   /**
    * Reused by every formatDuration call: the builder is emptied at the start of each call and the
    * result is copied out with toString.
    */
   static StringBuilder sFormatBuilder = new StringBuilder();
   static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
   /**
    * Arguments for the duration format, refilled by formatDuration on each call; one slot for each
    * of its five values.
    */
   static final Object[] sTimeArgs = new Object[5];

	/**
	 * Menu id of the current sort, -1 until one is chosen; handleSortAction returns without a new
	 * query when asked for the same id.
	 */
	int sortMode;
	/**
	 * Ids of the previewing track and of the last selected one, -1 for none. bindViewHolder draws
	 * the equalizer icon on the row whose id equals playingId.
	 */
	long playingId, selectedId;
	boolean listShown;
    Uri previewUri;
	String previewPath;
    /**
     * Row the editor was last opened for; onActivityResult rebinds it when the editor, the contact
     * screen or any other request code not listed there returns.
     */
    private int editPosition;
    /**
     * Null when nothing has been previewed or after release; previewRingtone creates or reuses it,
     * and stopPreview and onCompletion release it and set it back to null.
     */
    MediaPlayer player;
    /**
     * Media-store table queried by queryHandler, set in onCreate to the external audio URI;
     * onCreate also compares the existing ringtone URI against it.
     */
    Uri contentUri;
    Parcelable listState;
    private RecyclerView recyclerView;
    TrackAdapter adapter;
    /**
     * Shared by reference with the adapter, so buildTrackList and deleteTrack change it in place
     * and then notify the adapter instead of handing over a new list.
     */
    private ArrayList<MusicItem> tracks;
    /**
     * Adapter position of the row shown as playing, -1 for none; deleteTrack shifts it down when
     * an earlier row is removed.
     */
    private int playingPosition;
    /**
     * Reloaded from ShareHelper at the start of each queryTracks; each value becomes a NOT LIKE
     * pattern in the WHERE clause.
     */
    private HashMap<Integer, String> hiddenFolders;

    /**
     * ORDER BY text for the media-store query; handleSortAction sets it, and onCreate restores it
     * or defaults it to the title key.
     */
    String sortOrder;

    /**
     * Sets the -1 sentinels that mean no sort chosen, nothing selected and nothing playing.
     */
    public MusicPicker() {
		listState = null;
		sortMode = -1;
		selectedId = -1L;
		playingId = -1L;
        playingPosition = -1;
        hiddenFolders = new HashMap<>();

    }
	@Override
    protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		Mgr.init(newBase);
	}

    /**
     * Called by both result callbacks; only the second one passes the check. Clearing both flags
     * first means a repeated call does nothing until the next pair arrives. The merged cursor
     * yields all MusicID3 rows first, then all media-store rows, so the list keeps that order,
     * each part sorted by its own query.
     */
    private void buildTrackList() {
		if(databaseCursorReady && mediaStoreCursorReady) {
			databaseCursorReady = false;
			mediaStoreCursorReady = false;
			Cursor c = new MergeCursor(new Cursor[]{databaseCursor, mediaStoreCursor});

			MusicItem item;
			// Emptied in place because the adapter holds this same list.
			tracks.clear();

			int idIndex = c.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
			int titleIndex = c.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
			int artistIndex = c.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
			int artistIdIndex = c.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST_ID);
			int albumIndex = c.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
			int durationIndex = c.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
			int audioIdIndex = c.getColumnIndex("audio_id");
			if (audioIdIndex < 0) {
				audioIdIndex = c.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
			}

			// audioUriIndex and contentUriIndex both point at the quoted base-URI column, the last
			// entry of MUSIC_PROJECTION.
			int audioUriIndex = c.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
			// These columns must be present in both sources; a missing one throws
			// IllegalArgumentException.
			int dataIndex = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA);
			int ringtoneIndex = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.IS_RINGTONE);
			int notificationIndex = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION);
			int alarmIndex = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.IS_ALARM);
            int musicIndex = c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.IS_MUSIC);
			int sizeIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

			int contentUriIndex = c.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");

			StringBuilder builder = new StringBuilder();
			String unknownArtist = getString(R.string.unknownArtistName);
			String unknownAlbum = getString(R.string.unknownAlbumName);
			String durationText = null;
            String artistValue = null;
            String albumValue = null;

			// With no rows the list is hidden and the noMusic text is shown instead; the cursor is
			// still closed below.
			if (c.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                while (c.moveToNext()) {

                long trackId = c.getLong(idIndex);

                // DURATION is in milliseconds: 185400 becomes 185 seconds, which formatDuration
                // renders through the duration format. Anything under 1000 ms truncates to 0 and
                // shows 0:00.
                int duration = c.getInt(durationIndex) / 1000;

                if (duration != 0) {
                    durationText = formatDuration(this, duration);
                } else {
                    durationText = "0:00";
                }

                String songTitle = c.getString(titleIndex);

                String songArtist = c.getString(artistIndex);

                long artistIdCursor = c.getLong(artistIdIndex);

                // The builder is reused for every row, so it is emptied before the album and
                // artist are appended.
                builder.delete(0, builder.length());
                albumValue = c.getString(albumIndex);

                // <unknown> is the media store's text for a missing value, so it is treated like
                // null and replaced by the localized unknown album name; the item itself still
                // gets the raw albumValue.
                if (albumValue != null && !albumValue.equals("<unknown>")) {
                    builder.append(albumValue);
                } else {
                    builder.append(unknownAlbum);
                }

                builder.append('\n');

                artistValue = c.getString(artistIndex);

                if (artistValue != null && !artistValue.equals("<unknown>")) {
                    builder.append(artistValue);
                } else {
                    builder.append(unknownArtist);
                }

                // The key is the builder's text copied into a String: album, a newline, then
                // artist. A row with no album and artist X gives the unknown album name, a newline
                // and X. The 200-char buffer is replaced by a larger one when the text is longer.
                char[] buffer = new char[200];
                int length = builder.length();
                if (buffer.length < length) {
                    buffer = new char[length];
                }
                builder.getChars(0, length, buffer, 0);
                String key = new String(buffer, 0, length);

                int audioUri = c.getInt(audioUriIndex);
                String data = c.getString(dataIndex);
                int ringtone = c.getInt(ringtoneIndex);
                int notification = c.getInt(notificationIndex);
                int alarm = c.getInt(alarmIndex);
                int music = c.getInt(musicIndex);
                int size = c.getInt(sizeIndex);
                // Base URI from the quoted column, a slash and this row's _ID; deleteTrack removes
                // media-store tracks through this value.
                String uriPath = c.getString(contentUriIndex) + "/"
                        + c.getString(c.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID));

                item = new MusicItem(trackId, durationText, songTitle, songArtist, artistIdCursor,
                        albumValue, audioUri, data, ringtone, notification, alarm, music, size, uriPath, key);

                tracks.add(item);

            }
            }else {
                emptyView.setText(getText(R.string.noMusic));
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            // Turns off the title-bar spinner that queryTracks turned on for the callback path.
            setProgressBarIndeterminateVisibility(false);
            showList();

            // Closing the MergeCursor also closes databaseCursor and mediaStoreCursor, which is why
            // onDestroy checks isClosed before closing them again.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            // The items hold copied values, so the adapter does not need the cursor, which is
            // closed by now.
            adapter.notifyDataSetChanged();

		}
	}

    /**
     * Queries at once when read access is already granted. Otherwise it asks with request code 1,
     * after a rationale dialog when the system says one should be shown, and
     * onRequestPermissionsResult starts the query on a grant. Cancelling the rationale dialog
     * makes no request, so no query runs.
     */
    private void requestReadPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(MusicPicker.this)
                            .setTitle(R.string.permission_title)
                            .setMessage(R.string.permission_read_storage)
                            .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MusicPicker.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            1);

                                }
                            }).setCancelable(true).show();
                }
            }else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }else {
			queryTracks(false, null);
        }
    }

    /**
     * Same flow as requestReadPermission for write access, also with request code 1, so the result
     * lands in the same branch of onRequestPermissionsResult; when access is already granted it
     * does nothing.
     */
    private void requestWritePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(MusicPicker.this)
                            .setTitle(R.string.permission_title)
                            .setMessage(R.string.permission_read_storage)
                            .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MusicPicker.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);

                                }
                            }).setCancelable(true).show();
                }
            }else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    /**
     * Counts tracks per parent folder, the path up to its last '/': /sdcard/Music/a.mp3 and
     * /sdcard/Music/b.mp3 give {/sdcard/Music=2}. The map goes to HiddenFolderList as the folder
     * extra.
     */
    private HashMap<String, Integer> getFolderCounts() {
        HashMap<String, Integer> folderCounts = new HashMap<>();

        for (MusicItem item : tracks) {
            String str = item.getPath();

            String folder = str.substring(0, str.lastIndexOf("/"));
            if (folderCounts.containsKey(folder)) {
                Integer oldCount = folderCounts.get(folder);
                folderCounts.put(folder, oldCount + 1);
            }else {
                folderCounts.put(folder, 1);
            }
        }

        return folderCounts;

    }

    /**
     * The format resource picks from: hours, total minutes, minutes within the hour, total
     * seconds, seconds within the minute. For example, 3725 gives 1, 62, 2, 3725, 5.
     */
    public static String formatDuration(Context context, long durationSecs) {
		String durationformat = context.getString(R.string.durationformat);

		// Empties the shared builder so the text of the previous call does not stay in front of
		// this one.
		sFormatBuilder.setLength(0);
		sTimeArgs[0] = durationSecs / 3600;
		sTimeArgs[1] = durationSecs / 60;
		sTimeArgs[2] = durationSecs / 60 % 60;
		sTimeArgs[3] = durationSecs;
		sTimeArgs[4] = durationSecs % 60;

		return sFormatter.format(durationformat, sTimeArgs).toString();
	}

    /**
     * Starts a new load of the track list, filtered by extension, hidden folders and optionally
     * searchQuery. With async false it returns null and the list is built later by the two
     * callbacks; with async true it returns the database cursor held now merged with a media-store
     * cursor read on the calling thread.
     */
    Cursor queryTracks(boolean async, String searchQuery) {
        try {
            // Drops a media-store query still pending; a null queryHandler throws here and is only
            // logged.
            this.queryHandler.cancelOperation(this.QUERY_TOKEN);
        } catch (NullPointerException exception) {
            Log.i("MusicPicker", exception.toString());
        }
        // Results of the replaced query that are still on their way, or held until their pair
        // arrives, are dropped, so the list is built from this query's two results only.
        queryGeneration++;
        if (databaseCursorReady) {
            databaseCursor.close();
        }
        if (mediaStoreCursorReady && mediaStoreCursor != null) {
            mediaStoreCursor.close();
        }
        databaseCursorReady = mediaStoreCursorReady = false;

        hiddenFolders = ShareHelper.getHiddenFolders(this);

        boolean isFirstFolder = true;

        // Arguments are added in the order their ? placeholders appear: extensions, the scratch
        // pattern, hidden folders, then search words.
        ArrayList<String> queryArgs = new ArrayList<>();

        StringBuilder query = new StringBuilder();
        // For extensions mp3 and ogg, one hidden folder /sdcard/Hide and the search love song, the
        // clause reads (((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?) AND (_DATA NOT
        // LIKE ?) AND title != '' followed by two AND artist_key||album_key||title_key LIKE ?
        // terms and AND title!='temp', with arguments %.mp3, %.ogg, the scratch pattern,
        // %/sdcard/Hide% and the two word keys.
        query.append("((");


        String[] exts = AudioFormats.getExtensions();


        for(String ext : exts) {
            queryArgs.add("%."+ext);

            // Extensions are joined with OR, so a path ending in any listed extension passes this
            // part.
            if(!isFirstFolder){
                query.append(" OR ");
            }
            isFirstFolder = false;
            query.append("(_DATA LIKE ?)");
        }

        query.append(")");
        query.append(") AND (_DATA NOT LIKE ?)");
        queryArgs.add("%espeak-data/scratch%");



        // Each hidden folder matches anywhere in the path, so a value of /sdcard/Hide also leaves
        // out /sdcard/Hide2/a.mp3.
        for (Map.Entry<Integer,String> entry : hiddenFolders.entrySet()){
            query.append(" AND (_DATA NOT LIKE ?)");
            queryArgs.add("%" + entry.getValue() + "%");
        }

        query.append(" AND ");
        // Rows with an empty title are left out of both sources; getSectionName reads the first
        // character of each title.
        query.append("title != ''");

        if (searchQuery != null && !searchQuery.trim().equals("")) {
            // Words are split on single spaces and each adds its own AND condition, so every word
            // must appear somewhere in the joined artist, album and title keys, in any order.
            // keyFor turns a word into the same key form those columns hold.
            String[] searchWords = searchQuery.split(" ");
            for (int j = 0; j < searchWords.length; j++) {
                queryArgs.add("%" + MediaStore.Audio.keyFor(searchWords[j]) + "%");
            }

            for (int i = 0; i < searchWords.length; i++) {
                query.append(" AND ");
                query.append("artist_key||"); /* Artist */
                query.append("album_key||");  /* Album */
                query.append("title_key LIKE ?");
            }
        }
        // Rows titled temp are left out of both sources.
        query.append(" AND title!='temp'");
        String[] args = queryArgs.toArray(new String[queryArgs.size()]);

        // The media store is queried on the calling thread and merged with whatever databaseCursor
        // holds now. The database query started just before runs on its own thread. A provider
        // that throws UnsupportedOperationException makes this return null.
        if(async) {
            try {
                this.queryDatabaseAsync(query.toString(), args);
                Cursor cursor = getContentResolver().query(this.contentUri, MUSIC_PROJECTION, query.toString(), args, this.sortOrder);
                return new MergeCursor(new Cursor[]{this.databaseCursor, cursor});

            } catch (UnsupportedOperationException e) {
            }
        } else {
            // Turned off again by buildTrackList once both results are in.
            setProgressBarIndeterminateVisibility(true);
            queryDatabaseAsync(query.toString(), args);
            // The cookie is the current generation, boxed to an Integer; onQueryComplete compares
            // it with queryGeneration when the result arrives.
            queryHandler.startQuery(QUERY_TOKEN, queryGeneration, contentUri, MUSIC_PROJECTION,
                    query.toString(), args, sortOrder);
        }

        return null;
    }

    /**
     * Delivers the media-store cursor on the thread that created the handler. While the activity
     * is finishing, or when a newer query replaced this one, the cursor is closed instead of kept.
     */
    private final class TrackQueryHandler extends AsyncQueryHandler {
        public TrackQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete (int token, Object cookie, Cursor cursor) {
            // equals on the boxed cookie compares numbers, so only the latest query passes. A
            // result for a finishing activity or an older query is closed here because nothing
            // else holds it.
            if (!isFinishing() && cookie.equals(queryGeneration)) {
                switch (token) {
                    case QUERY_TOKEN:
                        mediaStoreCursorReady = true;
                        mediaStoreCursor = cursor;
                        buildTrackList();
                        break;
                }
            } else {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * Runs on the main thread through mainHandler. Whichever of the two results arrives second
     * triggers the build.
     */
    private void onCursorLoaded(Cursor cursor) {
        databaseCursorReady = true;
        databaseCursor = cursor;
        buildTrackList();
    }

    /**
     * The dialog cannot be cancelled, and its button finishes the activity; onCreate uses it when
     * external storage is missing, shared or read-only.
     */
    private void showErrorDialog(CharSequence message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getText(R.string.alert_title_failure))
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MusicPicker.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Opens the editor on a file path, here a freshly recorded file from onActivityResult; request
     * code 1 makes the editor's return rebind editPosition.
     */
    private void startEditor(String fileName) {
        try {
            Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(fileName));
            intent.putExtra("was_get_content_intent", fromGetContent);
            intent.setClassName("com.zalledex.ringtone", "com.zalledex.ringtone.RingdroidEditActivity");
            MusicPicker.this.startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a fresh thread, so Looper.prepare runs once per thread as it must; a second
     * call on one thread throws. The cursor is handed to the main thread, which closes it through
     * the MergeCursor in buildTrackList, or at once when a newer query replaced this one. The
     * database query always sorts by title, whatever sortOrder says.
     */
    private void queryDatabaseAsync(final String where, final String[] values) {
        final int generation = queryGeneration;
        (new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                SQLiteDatabase db = database.getReadableDatabase();
                // Uses the same projection, WHERE clause and arguments as the media-store query,
                // so the two cursors line up column for column in the MergeCursor.
                Cursor cursor = db.query("MusicID3", MUSIC_PROJECTION,
                        where, values, null, null, "title ASC");

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (generation == queryGeneration) {
                            onCursorLoaded(cursor);
                        } else {
                            cursor.close();
                        }
                    }
                };
                mainHandler.post(runnable);
            }
        }).start();
    }

    /**
     * Removes the row at once and posts the file and record deletion to run after this call
     * returns, on the same thread. The runnable holds the MusicItem itself, so the positions that
     * shift after the removal do not affect it.
     */
    private void deleteTrack(final int pos) {

        final MusicItem item = tracks.get(pos);

        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                String uri, path = null;
                boolean success = false;
                long audioId = 0;

                path = item.getPath();

                File file = new File(path);

                // The database row or media-store record is removed only when the file itself was
                // deleted; otherwise a toast reports the failure.
                success = file.delete();
                if(!success) {

                    try {
                        Toast.makeText(MusicPicker.this,
                                getText(R.string.delete_failed), Toast.LENGTH_SHORT)
                                .show();
                    }catch(Exception e) {
                        //do nothing
                    }

                }else {
                    audioId = item.getId();

                    // APP_ARTIST_ID marks tracks kept in the app's own database
                    if(ScanMusic.APP_ARTIST_ID == item.getArtistId()) {

                        SQLiteDatabase db = MusicPicker.this.database.getWritableDatabase();
                        try {
                            // App-table tracks are deleted by _ID; the helper's database is closed
                            // afterwards even when the delete throws.
                            db.delete("MusicID3", android.provider.MediaStore.Audio.Media._ID + " IS ?", new String[] {String.valueOf(audioId)});
                        }catch(Exception e) {
                            Log.e("MusicPicker", e.toString());
                        }finally {
                            if(db != null) {
                                db.close();
                                db = null;
                            }
                        }
                    }else {
                        uri = item.getUri();
                        // Media-store tracks are deleted through the uri built in buildTrackList.
                        getContentResolver().delete(Uri.parse(uri), null, null);
                    }

                    // Deleting the track that is previewing stops playback.
                    if (audioId == MusicPicker.this.playingId) {
                        if (null != MusicPicker.this.player && MusicPicker.this.player.isPlaying()) {
                            MusicPicker.this.stopPreview();
                        }
                    }

                }

            }

        });

        tracks.remove(pos);
        adapter.notifyItemRemoved(pos);
        // Rebinds the rows from pos on, whose positions moved down by one.
        adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
        // Keeps the playing marker on the same track: playing at 7 and deleting 3 leaves it at 6.
        if(playingPosition > pos) {
            playingPosition--;
        }
    }

    /**
     * Called from a right swipe. -1 is the position a ViewHolder reports when it is no longer
     * bound, and is logged instead of used. editPosition lets onActivityResult rebind the swiped
     * row when the editor returns with request code 1.
     */
    private void editTrack(int pos) {

        if(-1 == pos) {
			Bundle params = new Bundle();
			params.putString("Position", "startRingdroidEditor2");
			analytics.logEvent("NO_POSITION", params);

        }else {
            this.editPosition = pos;
            String path = tracks.get(pos).getPath();
            try {
                Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(path));
                intent.putExtra("was_get_content_intent", this.fromGetContent);
                intent.setClassName("com.zalledex.ringtone", "com.zalledex.ringtone.RingdroidEditActivity");
                this.startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void confirmDelete() {
        // Read now and kept final, so the dialog deletes this position even if clickedPosition
        // changes before OK is pressed.
        final int selectedPosition = adapter.getClickedPosition();

        if(-1 == selectedPosition) {
			Bundle params = new Bundle();
			params.putString("Position", "confirmDelete");
			analytics.logEvent("NO_POSITION", params);

        }else {

            // A position equal to the size, as when the last row was just removed, is logged and
            // ignored.
            if(tracks.size() == selectedPosition) {
				Bundle params = new Bundle();
				params.putString("IndexOutOfBounds", "confirmDelete");
				this.analytics.logEvent("NO_POSITION", params);

                return;
            }
            String selectedName = tracks.get(selectedPosition).getTitle();
            String message = getResources().getText(R.string.delete_ok_button) +
                    " \"" + selectedName + "\"?";

            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteTrack(selectedPosition);
                            }
                        })
                        .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        }
    }

    /**
     * Sends the selected file through ShareHelper.sendEmail with a subject of the ringtone text
     * and quoted title, and a body that adds the made-by text.
     */
    private void shareByEmail() {

        final int selectedPosition = adapter.getClickedPosition();

        if(-1 == selectedPosition) {
			Bundle params = new Bundle();
			params.putString("Position", "shareByEmail");
			this.analytics.logEvent("NO_POSITION", params);

        }else {

            MusicItem item = tracks.get(selectedPosition);
            String filePath = item.getPath();

            String title = getResources().getText(R.string.email_ringtone_text) + " '" + item.getTitle() + "'";

            String intentText = getResources().getText(R.string.email_ringtone_text)
                    + " '" + item.getTitle() + "'"
                    + getResources().getText(R.string.email_madeby_text);

            ShareHelper.sendEmail(MusicPicker.this, "", "", title,intentText, filePath);
			Bundle extras = new Bundle();
			extras.putString("Music", "ContextMenu");
			this.analytics.logEvent("Share",extras);
        }
    }

    /**
     * Mails the selected file through ShareHelper.sendEmailToAuthor with the Android release and
     * the app's version name in the body.
     */
    private void shareToAuthor() {

        String version = "unknown";

        final int selectedPosition = adapter.getClickedPosition();

        if(-1 == selectedPosition) {
			Bundle params = new Bundle();
			params.putString("Position", "shareToAuthor");
			this.analytics.logEvent("NO_POSITION", params);

        }else {

            MusicItem item = tracks.get(selectedPosition);
            String filePath = item.getPath();

            String title = getResources().getText(R.string.email_ringtone_text) + " '" + item.getTitle() + "'";
            String text = "";
            try {
                // A lookup failure leaves the version as unknown.
                version = getPackageManager().getPackageInfo(getPackageName(), -1).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            text = "Android : " + Build.VERSION.RELEASE + "\r\n"
                    + "Ringtone Maker : " + version + "\r\n"
                    + "\r\nThis music file has problem to edit, please check!\r\n";

            ShareHelper.sendEmailToAuthor(MusicPicker.this,
                    "", "",
                    title, text, filePath);
        }
    }

    /**
     * Sets the selected media-store track as the default ringtone. On API 23 and later, without
     * the permission to write system settings, it only opens that permission's page for this
     * package, so the user has to pick the action again after granting.
     */
    private void makeDefaultRingtone() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            goToSettings.setData(Uri.parse("package:"+getPackageName()));
            goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(goToSettings);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Handler handler = new Handler();
            // The position is read when the runnable runs, after this call returns, not when the
            // menu item was chosen.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Uri uri = null;

                    Uri contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    final int selectedPosition = adapter.getClickedPosition();

                    if (-1 == selectedPosition) {
                        Bundle params = new Bundle();
                        params.putString("Position", "makeDefaultRingtone");
                        MusicPicker.this.analytics.logEvent("NO_POSITION", params);

                    } else {
                        final MusicItem item = tracks.get(selectedPosition);

                        long audioId = item.getId();

                        String path = item.getPath();
                        String ringtoneName = item.getTitle();

                        // RingtoneSettings updates the track first; the system default then gets
                        // the media-store URI for the track's id, so id 57 gives
                        // .../audio/media/57.
                        RingtoneSettings.setAsRingtone(path, ringtoneName, MusicPicker.this, false);

                        uri = ContentUris.withAppendedId(contentUri, audioId);

                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this, RingtoneManager.TYPE_RINGTONE, uri);
                        }catch (IllegalArgumentException e) {
                            return;
                        }

                        try {
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_ringtone_success_message, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                }
            });
        }
    }

    /**
     * Same steps as makeDefaultRingtone, with the notification setting and TYPE_NOTIFICATION.
     */
    private void makeDefaultNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            goToSettings.setData(Uri.parse("package:"+getPackageName()));
            goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(goToSettings);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Uri uri = null;

                    Uri contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    final int selectedPosition = adapter.getClickedPosition();

                    if (-1 == selectedPosition) {
                        Bundle params = new Bundle();
                        params.putString("Position", "makeDefaultNotification");
                        MusicPicker.this.analytics.logEvent("NO_POSITION", params);

                    } else {
                        final MusicItem item = tracks.get(selectedPosition);
                        long audioId = item.getId();

                        String path = item.getPath();
                        String notifyName = item.getTitle();

                        RingtoneSettings.setAsNotification(path, notifyName, MusicPicker.this, false);

                        uri = ContentUris.withAppendedId(contentUri, audioId);

                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this, RingtoneManager.TYPE_NOTIFICATION, uri);
                        }catch (IllegalArgumentException e) {
                            return;
                        }

                        try {
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_notification_success_message, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                }
            });
        }
    }

    /**
     * Same steps as makeDefaultRingtone, with the alarm setting and TYPE_ALARM.
     */
    private void makeDefaultAlarm() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            goToSettings.setData(Uri.parse("package:"+getPackageName()));
            goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(goToSettings);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Uri uri = null;

                    Uri contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    final int selectedPosition = adapter.getClickedPosition();

                    if (-1 == selectedPosition) {
                        Bundle params = new Bundle();
                        params.putString("Position", "makeDefaultAlarm");
                        MusicPicker.this.analytics.logEvent("NO_POSITION", params);

                    } else {
                        final MusicItem item = tracks.get(selectedPosition);
                        long audioId = item.getId();

                        String path = item.getPath();
                        String alarmName = item.getTitle();

                        RingtoneSettings.setAsAlarm(path, alarmName, MusicPicker.this, false);

                        uri = ContentUris.withAppendedId(contentUri, audioId);

                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(MusicPicker.this, RingtoneManager.TYPE_ALARM, uri);
                        }catch (IllegalArgumentException e) {
                            return;
                        }

                        try {
                            Toast.makeText(MusicPicker.this,
                                    R.string.default_alarm_success_message, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks the selected track as a ringtone, then opens ChooseContactActivity with its
     * media-store URI; the same settings-permission check as makeDefaultRingtone comes first.
     */
    private void chooseContact() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                goToSettings.setData(Uri.parse("package:" + getPackageName()));
                goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(goToSettings);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Uri uri = null;
                        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        final int selectedPosition = adapter.getClickedPosition();

                        if (-1 == selectedPosition) {
                            Bundle params = new Bundle();
                            params.putString("Position", "chooseContactForRingtone");
                            MusicPicker.this.analytics.logEvent("NO_POSITION", params);

                        } else {
                            final MusicItem item = tracks.get(selectedPosition);
                            long audioId = item.getId();

                            String path = item.getPath();
                            String ringtoneName = item.getTitle();

                            RingtoneSettings.setAsRingtone(path, ringtoneName, MusicPicker.this, false);
                            uri = ContentUris.withAppendedId(contentUri, audioId);

                            Intent intent = new Intent("android.intent.action.EDIT", uri);
                            intent.setClassName("com.zalledex.ringtone", "com.zalledex.ringtone.ChooseContactActivity");

                            // Request code 2 is handled by the default branch of onActivityResult,
                            // which rebinds editPosition.
                            MusicPicker.this.startActivityForResult(intent, 2);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens AdvanceSetting for the selected file with a type code and the title; request code 4
     * makes onActivityResult rebind every row.
     */
    private void showAdvancedSettings() {

        final int selectedPosition = adapter.getClickedPosition();

        if(-1 == selectedPosition) {
			Bundle params = new Bundle();
			params.putString("Position", "advanceSetting");
			this.analytics.logEvent("NO_POSITION", params);

        }else {

            MusicItem item = tracks.get(selectedPosition);
            String filePath = item.getPath();
            try {
                Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(filePath));
                // The first set flag decides, in the order ringtone 2, alarm 4, notification 3,
                // music 1, else 0; a track flagged both alarm and notification gets 4.
                int type = 4;
                if (item.getRingtoneFlag() != 0) {
                    type = 2;
                } else if (item.getAlarmFlag() != 0) {
                    type = 4;
                } else if (item.getNotificationFlag() != 0) {
                    type = 3;
                } else if (item.getMusicFlag() != 0) {
                    type = 1;
                } else {
                    type = 0;
                }
                intent.putExtra("type", type);
                String title = item.getTitle();
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                intent.putExtras(bundle);
                intent.setClassName("com.zalledex.ringtone", "com.zalledex.ringtone.AdvanceSetting");
                this.startActivityForResult(intent, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens SoundRecorder with request code 3; onActivityResult reads the file path of the
     * returned URI and opens the editor on it.
     */
    private void startRecorder() {
        try {
            Intent intent;
            intent = new Intent("android.intent.action.EDIT", Uri.parse("record"));
            intent.putExtra("was_get_content_intent", this.fromGetContent);
            intent.setClass(this, SoundRecorder.class);
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by a row tap when the tap action setting is not 0, and by the edit entry of the row
     * menu; works like editTrack but takes the position from clickedPosition.
     */
    private void startEditorForSelected() {
        int selectedPosition = adapter.getClickedPosition();
        if(-1 == selectedPosition) {
			Bundle params = new Bundle();
			params.putString("Position", "startRingdroidEditor");
			this.analytics.logEvent("NO_POSITION", params);

        }else {
            this.editPosition = selectedPosition;
            String path = tracks.get(selectedPosition).getPath();
            try {
                Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(path));
                intent.putExtra("was_get_content_intent", MusicPicker.this.fromGetContent);
                intent.setClassName("com.zalledex.ringtone", "com.zalledex.ringtone.RingdroidEditActivity");
                MusicPicker.this.startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-queries with the search box text, or with no search when the box is absent or blank;
     * called on search input, on a read-permission grant and on restart.
     */
    private void refreshList() {
		try {
		String searchQuery = "";
        if(searchView != null) {
            searchQuery = searchView.getQuery().toString();
        }

        if(searchQuery.trim().isEmpty()) {
            this.queryTracks(false, null);
        }
        else {
            this.queryTracks(false, searchQuery);
        }
	} catch (NullPointerException e) {
		e.printStackTrace();
	}
    }

    /**
     * Copies preferences into RingtoneSettings' static fields. Each default is the field's current
     * value, so a missing key keeps what the field already holds, except the tap action, which
     * falls back to 0.
     */
    private void loadPreferences() {
        // read preference file
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        RingtoneSettings.actionListValue = sharedPreferences.getString("action_list_preference", "0");

        RingtoneSettings.openLastFolder = sharedPreferences.getBoolean("is_folder_preference", RingtoneSettings.openLastFolder);

        RingtoneSettings.musicFolderSetting = sharedPreferences.getString("music_folder_preference", RingtoneSettings.musicDirectory);
        RingtoneSettings.ringtoneFolderSetting = sharedPreferences.getString("ringtone_folder_preference", RingtoneSettings.ringtonesDirectory);
        RingtoneSettings.alarmFolderSetting = sharedPreferences.getString("alarm_folder_preference", RingtoneSettings.alarmsDirectory);
        RingtoneSettings.notificationFolderSetting = sharedPreferences.getString("notification_folder_preference", RingtoneSettings.notificationsDirectory);
        RingtoneSettings.musicDirPath = sharedPreferences.getString("browse_path_preference", RingtoneSettings.musicDirPath);

        RingtoneSettings.isRated = sharedPreferences.getBoolean("is_rated_preference", RingtoneSettings.isRated);
        RingtoneSettings.neverAsk = sharedPreferences.getBoolean("never_ask_preference", RingtoneSettings.neverAsk);

        RingtoneSettings.isInvited = sharedPreferences.getBoolean("is_invited_preference", RingtoneSettings.isInvited);
        // verboseLog, read from the ad_free key, hides the ad view in onCreate when true.
        RingtoneSettings.verboseLog = sharedPreferences.getBoolean("ad_free", RingtoneSettings.verboseLog);
        RingtoneSettings.notifyOnFinish = sharedPreferences.getBoolean("notify_ad_free", RingtoneSettings.notifyOnFinish);
        RingtoneSettings.neverAskInvite = sharedPreferences.getBoolean("never_ask_invite_preference", RingtoneSettings.neverAskInvite);

        RingtoneSettings.showTutorialDialog = sharedPreferences.getBoolean("tutorial_dialog", RingtoneSettings.showTutorialDialog);
    }

    /**
     * Opens EditTagActivity with the selected track's details and its list position; request code
     * 6 returns that position so only that row is rebound.
     */
    private void showMusicInfo() {

        final int selectedPosition = adapter.getClickedPosition();

        if(-1 == selectedPosition) {
			Bundle params = new Bundle();
			params.putString("Position", "showMusicInfo");
			this.analytics.logEvent("NO_POSITION", params);

        }else {

            MusicItem item = tracks.get(selectedPosition);
            String path = item.getPath();
            try {
                String title = item.getTitle();
                int index = path.lastIndexOf(".");
                // Extension after the last dot, so /music/a.mp3 gives mp3; a path with no dot
                // gives an empty type.
                String type = (index >= 0 && (index != path.length()) ? path.substring(index + 1, path.length()) : "");

                String duration = item.getDuration();
                // Decimal megabytes: 3456789 bytes give 3.46MB, with the decimal sign of the
                // default locale.
                String size = String.format("%.2fMB", item.getSize() / 1000000f);

                String artist = item.getArtist();
                String album = item.getAlbum();
                long artistId = item.getArtistId();
                long audioId = item.getId();

                Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(path));

                Bundle bundle = new Bundle();
                bundle.putLong("id", audioId);
                bundle.putString("title", title);
                bundle.putString("artist", artist);
                bundle.putString("album", album);
                bundle.putString("type", type);
                bundle.putString("duration", duration);
                bundle.putString("size", size);
                bundle.putInt("pos", selectedPosition);
                bundle.putLong("artistID", artistId);
                intent.putExtras(bundle);
                intent.setClassName("com.zalledex.ringtone", "com.zalledex.ringtone.util.EditTagActivity");
                this.startActivityForResult(intent, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets isRated and saves it under "is_rated_preference", the key loadPreferences reads
     * it from. Any failure to open the store page is caught and printed.
     */
    final void rateApp() {
        try {
            RingtoneSettings.isRated = true;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_rated_preference", RingtoneSettings.isRated).apply();

            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://details?id=" + "com.zalledex.ringtone"));
            startActivity(rateIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for an unknown id or for the sort already in use, which skips the new query;
     * otherwise it stores the id and ORDER BY text and re-queries without a search.
     */
    boolean handleSortAction(int id) {

        boolean rtn = true;

        if(id == this.sortMode)
            return false;

        switch (id) {
            case R.id.action_track:
                this.sortMode = id;
                this.sortOrder = android.provider.MediaStore.Audio.Media.TITLE_KEY;
                this.queryTracks(false, null);
                break;
            case R.id.action_album:
                this.sortMode = id;
                // Album sort: album key, then track number, then title key, all ascending; the
                // database rows stay sorted by title.
                this.sortOrder = android.provider.MediaStore.Audio.Media.ALBUM_KEY + " ASC, " +
                        android.provider.MediaStore.Audio.Media.TRACK + " ASC, " +
                        android.provider.MediaStore.Audio.Media.TITLE_KEY + " ASC";
                this.queryTracks(false, null);
                break;
            case R.id.action_artist:
                this.sortMode = id;
                this.sortOrder = android.provider.MediaStore.Audio.Media.ARTIST_KEY + " ASC, " +
                        android.provider.MediaStore.Audio.Media.ALBUM_KEY + " ASC, " +
                        android.provider.MediaStore.Audio.Media.TRACK + " ASC, " +
                        android.provider.MediaStore.Audio.Media.TITLE_KEY + " ASC";
                this.queryTracks(false, null);
                break;
            case R.id.action_duration:
                this.sortMode = id;
                this.sortOrder = android.provider.MediaStore.Audio.Media.DURATION + " ASC, " +
                        android.provider.MediaStore.Audio.Media.TITLE_KEY + " ASC";
                this.queryTracks(false, null);
                break;
            default:
                rtn = false;
               break;
        }

        return rtn;
    }

    /**
     * Back is consumed here; every other key goes on to super and the views. Only the first down
     * event of Back acts: it asks to rate the app until it is rated, then calls Mgr.onBackKey.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getRepeatCount() == 0) {
            if (!RingtoneSettings.isRated) {
                View rateView = getLayoutInflater().inflate(R.layout.rate_dialog, null);
                // The dialog's three buttons each finish the activity; Yes and the image also call
                // rateApp.
                AlertDialog rateDialog = new AlertDialog.Builder(this).setView(rateView).show();
                rateView.findViewById(R.id.ivRate).setOnClickListener(new RateImageClickListener(this, rateDialog));
                rateView.findViewById(R.id.btYes).setOnClickListener(new RateYesClickListener(this, rateDialog));
                rateView.findViewById(R.id.btNo).setOnClickListener(new RateNoClickListener(this, rateDialog));
            } else {
                Mgr.onBackKey(this.getApplicationContext(),
                        this, 5);
            }
        }

        // True for every Back event, key-up and repeats included, so super never sees Back; other
        // keys follow the normal path.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    /**
     * Runs its fade once: listShown stays true, so later rebuilds and the permission-denied path
     * leave the containers as they are.
     */
    void showList() {
        if (!this.listShown) {
            this.listShown = true;
            this.progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            this.progressContainer.setVisibility(View.GONE);

            this.listContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            this.listContainer.setVisibility(View.VISIBLE);

        }
    }
	/**
	 * A tap on the playing track stops it; a tap on any other track moves the playing marker to it
	 * and posts the player setup. The file path is what plays; previewUri, a file or media-store
	 * URI, is only stored.
	 */
	void previewRingtone() {
        long audioId = 0;

        MusicItem item = null;
        final int selectedPosition = this.adapter.getClickedPosition();

        if(-1 == selectedPosition) {
			Bundle params = new Bundle();
			params.putString("Position", "previewRingtone");
			this.analytics.logEvent("NO_POSITION", params);

        }else {

            item = this.tracks.get(selectedPosition);
			previewPath = item.getPath();

			if(ScanMusic.APP_ARTIST_ID == item.getArtistId()) {
				audioId = item.getId();
				previewUri = Uri.parse(previewPath);
			}else {
				previewUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				audioId = item.getId();
				previewUri = ContentUris.withAppendedId(previewUri, audioId);
			}
			selectedId = audioId;
			// Same track and a player exists: playback is toggled off.
			if ((audioId == playingId) && player != null) {
					if (null != player) {
						stopPreview();
					}
			}else {
				// Rebinds the old playing row to drop its equalizer icon and the new one to show
				// it, since bindViewHolder compares each id with playingId.
				if(this.playingPosition != -1) {
					this.adapter.notifyItemChanged(this.playingPosition);
				}
				playingId = audioId;
				playingPosition = selectedPosition;
				this.adapter.notifyItemChanged(selectedPosition);

                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // An existing player is stopped and reset to idle before it takes
                                // a new data source.
                                if (null == player) {
                                    player = new MediaPlayer();
                                }else {
                                    player.stop();
                                    player.reset();
                                }

                                player.setDataSource(previewPath);
                                player.setOnCompletionListener(MusicPicker.this);
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // prepare is the blocking form, run on the main thread through
                                // previewHandler; start is called from the prepared listener set
                                // next.
                                player.prepare();

                                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                    @Override
                                    public void onPrepared(MediaPlayer mp) {

                                        mp.start();

                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException ise) {
                                ise.printStackTrace();
                            }
                        }

                    };

                    previewHandler.post(runnable);
			}
        }
	}

	/**
	 * Release is posted to run after this call, while playingId and the playing row are cleared at
	 * once so the row loses its equalizer icon.
	 */
	void stopPreview() {

		if (null != player) {

            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if(null != player) {
                            player.stop();
                            player.reset();
                            player.release();
                            player = null;
                        }else {
                            if(analytics != null) {
                                Bundle extras = new Bundle();
                                extras.putString("Variable", "stopMediaPlayer");
                                analytics.logEvent("NULL", extras);
                            }
                        }
                    }catch(IllegalStateException ise) {
                        ise.printStackTrace();

                    }
                }
            });

            playingId = -1;

            if (this.playingPosition != -1) {
                this.adapter.notifyItemChanged(playingPosition);
                this.playingPosition = -1;
            }
        }

	}

	/**
	 * Request codes: 3 is the recorder, 4 advanced settings, 5 nothing, 6 the tag editor, and
	 * anything else (1 editor, 2 contact) refreshes editPosition.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if(3 == requestCode) {
            if(RESULT_OK == resultCode && null != intent) {
                Uri uri = intent.getData();
                String selectedFile = null;

                String[] projection = { android.provider.MediaStore.MediaColumns.DATA };

                // The recorder's result URI is queried for its DATA column to get a file path for
                // the editor.
                Cursor cur = this.getContentResolver().query(uri, projection, null, null, null);
                cur.moveToFirst();
                selectedFile = cur.getString(cur.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DATA));

                if(cur != null && !cur.isClosed()) {
                    cur.close();
                }

                this.startEditor(selectedFile);
            }
        }else if(4 == requestCode) {
            this.adapter.notifyDataSetChanged();
        }else if(5 == requestCode) {
            //do nothing
        }
        else if(6 == requestCode) {
            if(RESULT_OK == resultCode) {
                // The tag editor returns the row position as its data, such as 12, which is parsed
                // back to an int.
                int position = Integer.valueOf(intent.getData().toString());
                this.adapter.notifyItemChanged(position);
            }
        }else {
            this.adapter.notifyItemChanged(this.editPosition);
        }
	}

	/**
	 * Acts only when the finished player is the current one; like stopPreview, it posts the
	 * release and clears the playing row at once.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {

		if(null != player && null != mp && player == mp) {
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						try {

							if(null != mp) {

                                mp.stop();
                                mp.reset();
                                mp.release();
                                player = null;
                            }else {
                                Bundle extras = new Bundle();
                                extras.putString("Variable", "onCompletion");
                                analytics.logEvent("NULL", extras);
                            }
						}catch(IllegalStateException ise) {
							ise.printStackTrace();
						}
					}
				});


				playingId = -1;

				if (this.playingPosition != -1) {
					this.adapter.notifyItemChanged(playingPosition);
					this.playingPosition = -1;
				}
		}else if(null != player) {
            Bundle extras = new Bundle();
            extras.putString("Variable", "onCompletion2");
            analytics.logEvent("NULL", extras);
        }
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// Item ids match those given to menu.add in onCreateContextMenu; other ids go to super.
		switch (item.getItemId()) {
            case 4:
                this.startEditorForSelected();
                break;
            case 5:
                this.confirmDelete();
                break;
            case 6:
                this.shareByEmail();
                break;
            case 8:
                this.makeDefaultRingtone();
                break;
            case 9:
                this.chooseContact();
                break;
            case 10:
                this.makeDefaultNotification();
                break;
            case 11:
                this.makeDefaultAlarm();
                break;
            case 12:
                this.previewRingtone();
                break;
            case 13:
                this.showAdvancedSettings();
                break;
            case 14:
                this.showMusicInfo();
                break;
            case 15:
                this.shareToAuthor();
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }

        return handled;
	}

    /**
     * Checks storage first; when it is not mounted, only the error dialog is shown and none of the
     * views, handlers or queries below are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; this one backs the spinner that
        // queryTracks and buildTrackList toggle.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            this.showErrorDialog(getResources().getText(R.string.sdcard_readonly));
        }else if(status.equals(Environment.MEDIA_SHARED)) {
            this.showErrorDialog(getResources().getText(R.string.sdcard_shared));
        }else if(!status.equals(Environment.MEDIA_MOUNTED)) {
            this.showErrorDialog(getResources().getText(R.string.no_sdcard));
        }else {

        	// A fresh start takes the current ringtone URI from the starting intent's
        	// existing-ringtone extra; a restart reads the saved state instead.
        	if(null == savedInstanceState) {
        		Intent intent = this.getIntent();
                this.previewUri = intent.getParcelableExtra("android.intent.extra.ringtone.EXISTING_URI");

        	}else {
                this.previewUri = savedInstanceState.getParcelable("android.intent.extra.ringtone.EXISTING_URI");
                this.listState = savedInstanceState.getParcelable("liststate");
                this.focused = savedInstanceState.getBoolean("focused");

                this.sortMode = savedInstanceState.getInt("sortMode", R.id.action_track);
                // A saved null leaves sortOrder null, and the check further down sets the title
                // key.
                this.sortOrder = savedInstanceState.getString("sortOrder");
        	}
        this.contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        this.databaseCursorReady = false;
        this.mediaStoreCursorReady = false;
        this.fromGetContent = false;


        this.setContentView(R.layout.media_select);
        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Rebuilds the options menu whenever the drawer opens or closes.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();

            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();

            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                boolean ret = true;

                // The drawer closes before the item's action runs; unknown items return false.
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();

                switch (menuItem.getItemId()) {
                    case R.id.action_rate:
                        rateApp();

                        Bundle navBundle = new Bundle();
                        navBundle.putString("Menu", "ListMode");
                        analytics.logEvent("Rate", navBundle);
                        break;
                    case R.id.action_about:
                        Intent aboutIntent = new Intent();
                        aboutIntent.setClass(MusicPicker.this, AboutActivity.class);
                        startActivity(aboutIntent);
                        break;
                    case R.id.action_record:
                        startRecorder();
                        break;
                    case R.id.action_refresh:
                        Intent scanIntent = new Intent();
                        scanIntent.setClass(MusicPicker.this, ScanMusic.class);
                        startActivity(scanIntent);
                        break;
                    case R.id.action_browse:
                        Intent fbIntent = new Intent();
                        fbIntent.setClass(MusicPicker.this, AndroidFileBrowser.class);
                        startActivity(fbIntent);
                        break;
                    case R.id.action_contact:
                        Intent intentContact = new Intent();
                        intentContact.setClass(MusicPicker.this, ChooseContactActivity.class);
                        startActivity(intentContact);
                        break;
                    case R.id.action_hidden:
                        Intent hidIntent = new Intent();
                        hidIntent.setClass(MusicPicker.this, HiddenFolderList.class);
                        // HiddenFolderList gets the per-folder track counts of the current list.
                        hidIntent.putExtra("folder", getFolderCounts());
                        startActivity(hidIntent);
                        break;
                    case R.id.action_show:
                        Intent showIntent = new Intent();
                        showIntent.setClass(MusicPicker.this, ShowFolderList.class);
                        startActivity(showIntent);
                        break;
                    case R.id.action_option:
                        Intent intent = new Intent();
                        intent.setClass(MusicPicker.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.action_pro:
                        final Intent iProUpgrade = new Intent();
                        iProUpgrade.setAction(Intent.ACTION_VIEW);
                        // Opens the store page of the paid package; a missing store app is
                        // ignored, and the Pro event is logged either way.
                        iProUpgrade.setData(Uri.parse("market://details?id=" + "com.zalledex.ringtone.paid"));
                        try {
                            startActivity(iProUpgrade);
                        }catch(ActivityNotFoundException e) {
                            //do nothing
                        }

                        Bundle extras = new Bundle();
                        extras.putString("MusicPicker", "RemoveAD");
                        analytics.logEvent("Pro", extras);
                        break;
                    default:
                        ret = false;
                        break;

                }

                return ret;

            }
        });
        // Default sort is by title key until a sort action changes it or a saved one is restored.
        if (this.sortOrder == null) {
            this.sortOrder = android.provider.MediaStore.Audio.Media.TITLE_KEY;
        }

        configuration = this.getResources().getConfiguration();
        queryHandler = new TrackQueryHandler(this);

        this.progressContainer = this.findViewById(R.id.progressContainer);
        this.listContainer = this.findViewById(R.id.listContainer);

        if (previewUri != null) {
            Uri.Builder builder = previewUri.buildUpon();
            String encodedPath = previewUri.getEncodedPath();
            int index = encodedPath.lastIndexOf('/');

            String path = encodedPath;
            if (index >= 0) path = encodedPath.substring(0, index);
            builder.encodedPath(path);
            Uri ringtoneUri = builder.build();

            if (ringtoneUri.equals(contentUri)) {
                selectedId = ContentUris.parseId(previewUri);
            }
        }

            // Both handlers are made here on the main thread, before requestReadPermission can
            // start a query that posts to mainHandler.
            mainHandler = new Handler();
            previewHandler = new Handler();

            database = new DatabaseHelper(this);

            emptyView = (TextView) findViewById(R.id.empty);
            tracks = new ArrayList<MusicItem>();

            recyclerView = (RecyclerView) findViewById (R.id.rvMusic);
            // The adapter keeps this list object, which buildTrackList fills later.
            adapter = new TrackAdapter(tracks);
            recyclerView.setAdapter(adapter);

            recyclerView.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(this));

            // Animations
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // Swipe right to open the editor
            ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.RIGHT) {
                // No drag directions and onMove returning false keep rows in place; a swipe does
                // not remove the row from tracks.
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // May be -1 when the holder is no longer bound; editTrack logs that case.
                    final int position = viewHolder.getAdapterPosition();

                    MusicPicker.this.editTrack(position);
                }



                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View itemView = viewHolder.itemView;

                        Paint p = new Paint();

                        // Draws only for rightward swipes: an orange band from the row's left edge
                        // to dX.
                        if (dX > 0) {

                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_ic_content_cut_blue);

                            p.setARGB(255, 255, 152, 0);
                            c.drawRect(itemView.getLeft(), itemView.getTop(), dX,itemView.getBottom(), p);
                            // The cut icon is drawn 16 dp from the left edge and centred
                            // vertically, once the band is wider than the icon plus that margin: a
                            // 48 px icon with a 48 px margin shows after 96 px.
                            if (dX > icon.getWidth() + DpUtil.dpToPx(MusicPicker.this, 16)) {
                                c.drawBitmap(icon,
                                        (float) itemView.getLeft() + DpUtil.dpToPx(MusicPicker.this, 16),
                                        itemView.getTop() + ((float)itemView.getBottom() - itemView.getTop() - icon.getHeight())/2,
                                        p);
                            }
                        }

                        // The row fades as it moves: dX 270 on a 1080 px row gives alpha 0.75.
                        final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
                        viewHolder.itemView.setAlpha(alpha);
                        viewHolder.itemView.setTranslationX(dX);
                    } else {
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);


            // Runs after the handlers, database, list, adapter and empty view exist, because a
            // granted permission starts a query at once.
            this.requestReadPermission();
        // Must come before the ad check below, which reads the verboseLog value loaded here.
        loadPreferences();

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));

        adView = (AdView) findViewById(R.id.adView);
        if(RingtoneSettings.verboseLog) {
            adView.setVisibility(View.GONE);
        }else {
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
}

    /**
     * v is a row's more button, whose tag bindViewHolder set to the row's MusicItem. Tracks from
     * the app's table get no default, contact or advanced-settings entries; the default and
     * contact actions build media-store URIs from the id.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MusicItem item = (MusicItem) v.getTag();
        // A long press opens this menu without the button's tap, so the actions' position is
        // taken from the row whose title heads it.
        adapter.clickedPosition = tracks.indexOf(item);

		menu.setHeaderTitle(item.getTitle());
		menu.add(0, 4, 0, R.string.context_menu_edit);

        menu.add(0, 12, 0, R.string.context_menu_preview);

		menu.add(0, 6, 0, R.string.context_menu_email);

		long id = item.getArtistId();

		if(ScanMusic.APP_ARTIST_ID != id) {
			menu.add(0, 8, 0, R.string.make_default_ringtone_button);
            menu.add(0, 	10, 0, R.string.menu_default_notification);
			menu.add(0, 	11, 0, R.string.menu_default_alarm);
			menu.add(0, 	9, 0, R.string.choose_contact_ringtone_button);
		}
		menu.add(0, 5, 0, R.string.context_menu_delete);

		if(ScanMusic.APP_ARTIST_ID != id) {
			menu.add(0, 13, 0, R.string.context_menu_setting);
		}

		menu.add(0, 14, 0, R.string.music_dialog_title);

        menu.add(0, 	15, 0, R.string.email_to_author_text);
    }

	/**
	 * Every keystroke and submit re-queries through refreshList; queryGeneration makes the results
	 * of earlier keystrokes be closed unused.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_options, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Get the searchble information from the SearchManager
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        if(searchView != null) {
            // Implement searchable behaviour
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    refreshList();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    refreshList();
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Closes only cursors still open, such as one held while its pair was pending, then resets
     * shared RingtoneSettings values, which are static and outlive this activity.
     */
    @Override
    public void onDestroy() {
        if(adView != null) {
            adView.destroy();
        }
        if(databaseCursor != null && !databaseCursor.isClosed()) {
            databaseCursor.close();
            databaseCursorReady = false;
        }

        if(mediaStoreCursor != null && !mediaStoreCursor.isClosed()) {
            mediaStoreCursor.close();
            mediaStoreCursorReady = false;
        }

        RingtoneSettings.fileCount  = 0;
        RingtoneSettings.shuffleEnabled = false;
        RingtoneSettings.vibrateEnabled = false;

        super.onDestroy();
    }

	/**
	 * Items not listed are tried as sort actions; the rest return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_rate:
                this.rateApp();
                Bundle rateExtras = new Bundle();
                rateExtras.putString("Menu", "ListMode");
                this.analytics.logEvent("Rate", rateExtras);
                break;
            case R.id.action_about:
                Intent intent = new Intent();
                intent.setClass(MusicPicker.this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.action_record:
                this.startRecorder();
                break;
            case R.id.action_refresh:
                Intent refreshIntent = new Intent();
                refreshIntent.setClass(MusicPicker.this, ScanMusic.class);
                MusicPicker.this.startActivity(refreshIntent);
                break;
            case R.id.action_browse:
                Intent browseIntent = new Intent();
                browseIntent.setClass(MusicPicker.this, AndroidFileBrowser.class);
                MusicPicker.this.startActivity(browseIntent);
                break;
            case R.id.action_contact:
                Intent contactIntent = new Intent();
                contactIntent.setClass(MusicPicker.this, ChooseContactActivity.class);
                MusicPicker.this.startActivity(contactIntent);
                break;
            case R.id.action_option:
                Intent optionIntent = new Intent();
                optionIntent.setClass(MusicPicker.this, SettingsActivity.class);
                MusicPicker.this.startActivity(optionIntent);
                break;
            default:
                if(this.handleSortAction(item.getItemId())){
                    break;
                } else {
                    handled = false;
                    break;
                }

        }
		return handled;
    }

    /**
     * Leaving the screen stops any preview.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(adView != null) adView.pause();

        if(player != null) {
            this.stopPreview();
        }
    }

    /**
     * Syncs the drawer indicator with the drawer's restored state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Both storage requests use code 1. A grant refreshes the list and, on API 26 and later, goes
     * on to request write access, whose result also comes back here. A denial shows the permission
     * text in place of the list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    refreshList();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        requestWritePermission();
                    }

					Bundle extras = new Bundle();
					extras.putString("Storage", "Yes");
					analytics.logEvent("Permission", extras);
                } else {
                    emptyView.setText(getText(R.string.permission_read_storage));
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);

                    showList();

					Bundle extras = new Bundle();
					extras.putString("Storage", "No");
					analytics.logEvent("Permission", extras);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Re-queries on coming back into view, which also reloads hidden folders changed in other
     * screens.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        this.refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(adView != null) adView.resume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the currently active sorting mode and the order it gives.
    	outState.putInt("sortMode", sortMode);
        outState.putString("sortOrder", sortOrder);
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
     * Holds the activity's own track list, not a copy. clickedPosition starts at 0 and is
     * overwritten on each row tap and each row menu; the activity's actions read it.
     */
    public class TrackAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter{
        private List<MusicItem> tracks;
        public int clickedPosition;

        public TrackAdapter(List<MusicItem> musics) {
            this.tracks = musics;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup container, int position) {

            return createRow(container, position);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        public int getClickedPosition() {
            return clickedPosition;
        }

        public TrackViewHolder createRow(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.media_select_row, parent, false);
            TrackViewHolder holder = new TrackViewHolder(view);
            return holder;
        }

        /**
         * Colours the row and picks the icon by the first set flag (ringtone, alarm, notification,
         * else music); the playing track's icon is replaced by a tinted, running equalizer
         * animation.
         */
        public void bindViewHolder(TrackViewHolder holder, int position) {
            // Reads by the holder's current adapter position rather than the position argument.
            MusicItem track = tracks.get(holder.getAdapterPosition());

            String title = track.getTitle();
            holder.titleView.setText(title);
            holder.durationView.setText(track.getDuration());
            holder.artistView.setText(track.getAlbumArtist());

            long id = track.getId();

            ImageView icon = holder.iconView;

            if (track.getRingtoneFlag() != 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(MusicPicker.this, R.color.type_bkgnd_ringtone));
                icon.setImageResource(R.drawable.ic_call_blue);

            } else if (track.getAlarmFlag() != 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(MusicPicker.this, R.color.type_bkgnd_alarm));
                icon.setImageResource(R.drawable.ic_alarm_blue);

            } else if (track.getNotificationFlag() != 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(MusicPicker.this, R.color.type_bkgnd_notification));
                icon.setImageResource(R.drawable.ic_notifications_blue);

            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(MusicPicker.this, R.color.type_bkgnd_music));
                icon.setImageResource(R.drawable.ic_music_note_blue);

            }

            if (id == playingId) {
                ColorStateList stateList = ColorStateList.valueOf(getResources()
                        .getColor(R.color.media_item_icon_playing));

                final AnimationDrawable pulsate = (AnimationDrawable) ContextCompat.getDrawable(MusicPicker.this
                        , R.drawable.ic_equalizer_white_36dp);

                DrawableCompat.setTintList(pulsate, stateList);

                icon.setImageDrawable(pulsate);
                pulsate.start();

            }

            // onCreateContextMenu reads the track back from this tag.
            holder.moreButton.setTag(track);


        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            bindViewHolder((TrackViewHolder)viewHolder, position);
        }

        /**
         * Row taps and the more button both record the row's position in clickedPosition before
         * any action reads it.
         */
        public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            public TextView durationView;
            public TextView titleView;
            public TextView artistView;
            ImageView iconView;
            ImageView moreButton;


            public TrackViewHolder(View view) {
                super(view);
                durationView = (TextView) view.findViewById(R.id.duration);
                titleView = (TextView) view.findViewById(R.id.row_title);
                artistView = (TextView) view.findViewById(R.id.row_artist);
                iconView = (ImageView)view.findViewById(R.id.row_icon);

                // Used to show ContextMenu
                moreButton = (ImageView)view.findViewById(R.id.item_more);

                registerForContextMenu(moreButton);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the position first, since the actions chosen from the menu read
                        // clickedPosition.
                        clickedPosition = getAdapterPosition();
                        registerForContextMenu(v);
                        openContextMenu(v);
                    }
                });

                view.setOnClickListener(this);
                view.setBackgroundColor(ContextCompat.getColor(MusicPicker.this, R.color.type_bkgnd_music));
                iconView.setImageResource(R.drawable.ic_music_note_blue);

            }

            @Override
            public void onClick(View v) {
                clickedPosition = getAdapterPosition();
                if (RingtoneSettings.actionListValue.equals("0"))// "0" plays a preview, other values open the editor
                    previewRingtone();
                else
                    startEditorForSelected();
            }
        }

        /**
         * Fast-scroll label: the first character of the title, with any digit shown as #, so a
         * title starting with 7 gives # and Hello gives H.
         */
        @Override
        public String getSectionName(int position) {
        String sectionName = "";

        if(tracks != null && tracks.size() != 0) {
            Character n = tracks.get(position).getTitle().charAt(0);
            sectionName = Character.isDigit(n) ? "#" : Character.toString(n);
        }
        return sectionName;
        }
    }


}

/*
 * Holds app-wide settings as public static fields and provides helpers that mark an audio file in
 * the media store as ringtone, notification, alarm or music. The ringtone, notification and alarm
 * helpers follow one sequence: find the file's media store row by path, rewrite that row's title
 * and kind flags, then make the row's content URI the system default for that sound type. Each
 * shows a toast only when that last step succeeds. The music helper skips both the lookup and the
 * default step, and addToMediaStore inserts a new row from metadata read through AudioFormats. The
 * fields carry no synchronization, and SettingsFragment assigns the folder fields directly.
 */
package com.zalledex.ringtone.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zalledex.lc.R;
import com.zalledex.ringtone.audio.AudioFile;
import com.zalledex.ringtone.audio.AudioFormats;

import java.io.File;
import java.io.IOException;

/**
 * holds global settings used across the app.
 */
public final class RingtoneSettings {

    public static int sortMode = 0;
    public static int repeatMode = 0;
    public static int maxRecentItems = 5;
    /**
     * Copies maxRecentItems once, when the class is initialized; later changes to maxRecentItems
     * do not reach this field.
     */
    public static int recentLimit = maxRecentItems;
    public static String actionListValue = "0";
    public static boolean openLastFolder = true;
    /**
     * Resolved when the class first loads and holds the same path as musicDirectory, but this copy
     * stays assignable.
     */
    public static String musicDirPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC).getAbsolutePath();
    public static boolean isRated = false;
    public static boolean neverAsk = false;
    public static boolean folderOnlyMode = false;
    public static int fileCount = 0;
    public static long lastScanTime = 0;

    public static boolean isInvited = false;
    public static boolean overwriteExisting = false;
    public static boolean neverAskInvite = false;
    public static boolean verboseLog = false;
    public static boolean notifyOnFinish = false;
    public static boolean shuffleEnabled = false;
    public static boolean showTutorialDialog = true;
    public static boolean showTitles = false;
    public static String audioExtension = ".mp3";
    public static boolean filterByDuration = false;
    public static int filterMode = 0;

    /**
     * The values 1 and 2 equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, though the
     * setters below pass the RingtoneManager constants directly.
     */
    public static int typeRingtone = 1;
    public static int typeNotification = 2;

    /**
     * The four final paths are resolved once at class load; the assignable folder settings below
     * start from them and are replaced when SettingsFragment receives a picked folder.
     */
    public static final String musicDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC).getAbsolutePath();
    public static final String alarmsDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_ALARMS).getAbsolutePath();
    public static final String notificationsDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
    public static final String ringtonesDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    public static String musicFolderSetting = musicDirectory;
    public static String alarmFolderSetting = alarmsDirectory;
    public static String notificationFolderSetting = notificationsDirectory;
    public static String ringtoneFolderSetting = ringtonesDirectory;

    public static int lastSelectedIndex = 0;
    public static boolean vibrateEnabled = false;
    public static boolean showAlbumArt = true;
    public static boolean enableSearch = true;
    public static boolean enableSorting = true;
    public static boolean rememberFolder = true;
    public static boolean playOnSelect = true;
    public static boolean confirmBeforeSet = false;

    public static void setAsRingtone(String path, String name, Context context, boolean toast) {
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Matches the exact path string, ordered by _ID, so when several rows share the path the
        // lowest id comes first; a file not yet in the media store yields no row, and the method
        // then does nothing.
        Cursor cursor = context.getContentResolver().query(base, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, MediaStore.MediaColumns._ID);
        // Column 0 of the first row is taken as the row id and later parsed with Long.valueOf; an
        // empty cursor leaves id null.
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        // Closed before the update, because only the id is needed from here on.
        cursor.close();
        if (id != null) {
            File f = new File(path);
            ContentValues v = new ContentValues();
            // The flags end with exactly one kind set true and IS_MUSIC false; the update matches
            // by path, so every row with this path is rewritten, not only the one whose id is
            // used.
            v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            v.put(MediaStore.MediaColumns.TITLE, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            v.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            v.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            v.put(MediaStore.Audio.Media.IS_ALARM, false);
            v.put(MediaStore.Audio.Media.IS_MUSIC, false);
            context.getContentResolver().update(base, v, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            try {
                // Appends the id to the base URI; for example, id "42" gives EXTERNAL_CONTENT_URI
                // followed by /42.
                Uri uri = ContentUris.withAppendedId(base, Long.valueOf(id));
                // Writes the system default sound setting; if the app may not write system
                // settings this throws SecurityException, which is caught below.
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            } catch (IllegalArgumentException | UnsupportedOperationException | SecurityException ignored) {
                // A failed default step returns quietly after the flags are already updated, so
                // the caller sees only the missing toast.
                return;
            }
            // The toast appears only after both the update and the default step have run.
            if (toast) {
                Toast.makeText(context, context.getText(R.string.set_ringtone_successful), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the same lookup, update and default steps as setAsRingtone, differing only in the flag
     * set and the sound type passed to RingtoneManager.
     */
    public static void setAsNotification(String path, String name, Context context, boolean toast) {
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(base, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, MediaStore.MediaColumns._ID);
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (id != null) {
            File f = new File(path);
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            v.put(MediaStore.MediaColumns.TITLE, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            v.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            // IS_NOTIFICATION is the only kind flag set true here.
            v.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            v.put(MediaStore.Audio.Media.IS_ALARM, false);
            v.put(MediaStore.Audio.Media.IS_MUSIC, false);
            context.getContentResolver().update(base, v, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            try {
                Uri uri = ContentUris.withAppendedId(base, Long.valueOf(id));
                // Changes the default notification sound, leaving the ringtone default unchanged.
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);
            } catch (IllegalArgumentException | UnsupportedOperationException | SecurityException ignored) {
                return;
            }
            if (toast) {
                Toast.makeText(context, context.getText(R.string.set_notification_successful), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the same steps as setAsRingtone, but it sets IS_ALARM and makes the row the default
     * alarm sound.
     */
    public static void setAsAlarm(String path, String name, Context context, boolean toast) {
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(base, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, MediaStore.MediaColumns._ID);
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (id != null) {
            File f = new File(path);
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            v.put(MediaStore.MediaColumns.TITLE, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            v.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            v.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            v.put(MediaStore.Audio.Media.IS_ALARM, true);
            v.put(MediaStore.Audio.Media.IS_MUSIC, false);
            context.getContentResolver().update(base, v, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            try {
                Uri uri = ContentUris.withAppendedId(base, Long.valueOf(id));
                // On failure it returns early, as in the other setters, leaving the alarm flags
                // written.
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, uri);
            } catch (IllegalArgumentException | UnsupportedOperationException | SecurityException ignored) {
                return;
            }
            if (toast) {
                Toast.makeText(context, context.getText(R.string.set_alarm_successful), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds a new audio file to the media store with the given title and its kind's flag, and
     * returns the new row's URI.
     */
    public static Uri addToMediaStore(Context context, File file, String title, String flag) throws IOException {
        // Parsing happens before anything is written, so an IOException from AudioFormats.read
        // propagates with the media store untouched.
        AudioFile audio = AudioFormats.read(file);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.TITLE, title);
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, audio.getMimeType());
        // Size in bytes; File.length returns 0 for a missing file.
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.Audio.Media.DURATION, audio.getDurationMs());
        // flag is a column name such as MediaStore.Audio.Media.IS_ALARM and is stored as 1; the
        // other kind flags are left to the provider's defaults.
        v.put(flag, 1);
        // ContentResolver.insert returns the new row's URI, or null when the provider declines the
        // insert.
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Has no lookup and no default-sound step; it rewrites the flags on any rows matching the path
     * and ignores the row count update returns.
     */
    public static void setAsMusic(String path, String name, Context context, boolean toast) {
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File f = new File(path);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.TITLE, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        v.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        v.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        v.put(MediaStore.Audio.Media.IS_ALARM, false);
        v.put(MediaStore.Audio.Media.IS_MUSIC, true);
        context.getContentResolver().update(base, v, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // The toast can appear even when no row matched the path, because the update result is not
        // checked.
        if (toast) {
            Toast.makeText(context, context.getText(R.string.set_music_successful), Toast.LENGTH_SHORT).show();
        }
    }
}

package com.zalledex.ringtone.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.FileProvider;

import com.zalledex.lc.R;

import java.io.File;
import java.util.HashMap;

/**
 * Reads the hidden folders and shares a track by email.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    /**
     * The Folder table as id to path.
     */
    public static HashMap<Integer, String> getHiddenFolders(Context context) {
        HashMap<Integer, String> folders = new HashMap<>();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try (Cursor cursor = db.query("Folder", new String[]{"id", "path"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                folders.put(cursor.getInt(0), cursor.getString(1));
            }
        } finally {
            db.close();
        }
        return folders;
    }

    /**
     * Opens a send chooser for an email with the file attached.
     */
    public static void sendEmail(Context context, String emailTo, String emailCc, String subject,
                                 String text, String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        intent.putExtra(Intent.EXTRA_CC, new String[]{emailCc});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, "com.zalledex.ringtone.fileprovider", new File(filePath)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Same as sendEmail, with the author's address in place of emailTo.
     */
    public static void sendEmailToAuthor(Context context, String emailTo, String emailCc, String subject,
                                         String text, String filePath) {
        sendEmail(context, context.getString(R.string.author_email), emailCc, subject, text, filePath);
    }
}

package com.zalledex.ringtone;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.zalledex.lc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseContactActivityTest {

    private static final Uri CONTACTS = Uri.parse("content://com.android.contacts/contacts");

    @Before
    public void setUp() {
        Host.setUp();
        for (String name : new String[]{"Ann", "Bob", "Cid"}) {
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            values.put("has_phone_number", name.equals("Cid") ? 0 : 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(CONTACTS, values);
        }
    }

    private String ringtoneOf(String name) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CONTACTS,
                new String[]{"custom_ringtone"}, "display_name = ?", new String[]{name}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private ChooseContactActivity pick(Uri ringtone, int position) {
        Intent intent = new Intent(Intent.ACTION_EDIT, ringtone);
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.mainListView);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void searchNarrowsTheContactsWithAPhoneNumber() {
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse("content://media/external/audio/media/1"))).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.mainListView);
        SearchView search = ReflectionHelpers.getField(activity, "searchView");
        search.setQuery("bo", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void pickingAContactGivesThatContactTheRingtone() {
        Uri ringtone = Uri.parse("content://media/external/audio/media/7");
        ChooseContactActivity activity = pick(ringtone, 1);
        assertEquals(ringtone.toString(), ringtoneOf("Bob"));
        assertNull(ringtoneOf("Ann"));
        assertEquals(activity.getString(R.string.success_contact_ringtone) + " Bob", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedWriteShowsTheFailureAndChangesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        ChooseContactActivity activity = pick(Uri.parse("content://media/external/audio/media/7"), 1);
        assertNull(ringtoneOf("Bob"));
        assertEquals(activity.getString(R.string.failure_contact_ringtone) + " ", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutARingtoneUriNothingChanges() {
        ChooseContactActivity activity = pick(null, 1);
        assertNull(ringtoneOf("Bob"));
        assertEquals(activity.getString(R.string.failure_contact_ringtone) + " ", ShadowToast.getTextOfLatestToast());
    }
}

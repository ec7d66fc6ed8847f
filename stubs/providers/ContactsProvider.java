/*
 * Stand-in for the platform's contacts provider, which Robolectric does not have: the contacts
 * table at content://com.android.contacts/contacts[/#] with the columns the app reads and writes.
 * Like the platform's, it refuses a write from an app that does not hold WRITE_CONTACTS.
 */
package providers;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;

public class ContactsProvider extends TableProvider {

    public ContactsProvider() {
        super("com.android.contacts", "contacts", "contacts", "display_name TEXT, custom_ringtone TEXT, "
                + "starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, "
                + "last_time_contacted INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS, null);
        return super.update(uri, values, selection, selectionArgs);
    }
}

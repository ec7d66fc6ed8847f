/*
 * Stand-in for the platform's media store, which Robolectric does not have: the audio table at
 * content://media/external/audio/media[/#] with the columns the app reads and writes. Like the
 * platform's, it keeps title_key, artist_key and album_key in step with the names written.
 */
package providers;

import android.content.ContentValues;
import android.provider.MediaStore;

public class MediaStoreProvider extends TableProvider {

    public MediaStoreProvider() {
        super("media", "external/audio/media", "audio", "_data TEXT, title TEXT, title_key TEXT, "
                + "artist TEXT, artist_key TEXT, artist_id INTEGER DEFAULT 0, album TEXT, album_key TEXT, "
                + "mime_type TEXT, duration INTEGER DEFAULT 0, track INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, "
                + "is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, "
                + "is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0");
    }

    @Override
    void fill(ContentValues values) {
        for (String name : new String[]{"title", "artist", "album"}) {
            if (values.containsKey(name)) {
                values.put(name + "_key", MediaStore.Audio.keyFor(values.getAsString(name)));
            }
        }
    }
}

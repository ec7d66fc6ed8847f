/*
 * Drives MusicPicker under Robolectric and checks what each action leaves behind: the rows shown,
 * content provider rows, default sound settings, started intents, dialogs and toasts. Every test
 * begins with Host.setUp, adds tracks through Host, and then mostly starts the picker with start,
 * which returns only once the first list is shown. Actions go through the picker's public entry
 * points (onOptionsItemSelected, onContextItemSelected, dispatchKeyEvent) or through clicks on
 * views found by id. Context menu items are looked up by number, the same numbers in each test for
 * the same action.
 */
package com.zalledex.ringtone;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.zalledex.lc.R;
import com.zalledex.ringtone.filebrowser.AndroidFileBrowser;
import com.zalledex.ringtone.filebrowser.HiddenFolderList;
import com.zalledex.ringtone.filebrowser.ShowFolderList;
import com.zalledex.ringtone.myrecorder.SoundRecorder;
import com.zalledex.ringtone.util.AboutActivity;
import com.zalledex.ringtone.util.DatabaseHelper;
import com.zalledex.ringtone.util.ScanMusic;
import com.zalledex.ringtone.util.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import providers.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    static MusicPicker start() {
        // setup() takes the activity through create, start and resume; Host.rows then waits for
        // the first list, so a test never acts on a picker that is still loading.
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        Host.rows(picker);
        return picker;
    }

    private int count(Uri uri, String selection) {
        // The cursor is closed by try-with-resources; a selection such as "is_ringtone = 1" counts
        // only the matching rows.
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> titles(String... titles) {
        return Arrays.asList(titles);
    }

    /**
     * The three tracks differ in every sort key: by album (Alpha, Mid, Zeta) the order is Banana,
     * Cherry, Apple; by artist (Able, Mid, Zed) it is Cherry, Apple, Banana; by length (1, 2, 3 s)
     * it is Banana, Cherry, Apple; by title it is Apple, Banana, Cherry.
     */
    private void addFruits() throws IOException {
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        Host.addTrack("Banana", "Zed", "Alpha", 1000);
        Host.addTrack("Cherry", "Able", "Mid", 2000);
    }

    @Test
    public void listsTheAppTableFirstThenTheMediaStore() throws IOException {
        Host.addToMediaStore(Host.wav(Host.storage("Music/b.wav"), 2000));
        Host.addToMediaStore(Host.wav(Host.storage("Music/a.wav"), 65000));
        // The app-table track is z, yet it is listed first, while the media store tracks a and b
        // follow in title order. The 65000 ms file shows as 1:05, and tracks without set names
        // show the unknown album and artist texts.
        Host.addToMusicID3(Host.wav(Host.storage("Other/z.wav"), 1000));

        assertEquals(Arrays.asList(
                "z | 0:01 | Unknown album/Unknown artist",
                "a | 1:05 | Unknown album/Unknown artist",
                "b | 0:02 | Unknown album/Unknown artist"),
                Host.rows(Robolectric.buildActivity(MusicPicker.class).setup().get()));
    }

    @Test
    public void showsNoMusicWhenThereIsNone() {
        assertEquals(Arrays.asList("No music found"), Host.rows(start()));
    }

    @Test
    public void showsThePermissionTextWhenStorageIsRefused() {
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        // -1 is PackageManager.PERMISSION_DENIED, so the picker is told the storage request was
        // refused.
        picker.onRequestPermissionsResult(1, new String[0], new int[]{-1});
        assertEquals(Arrays.asList(app.getString(R.string.permission_read_storage)), Host.rows(picker));
    }

    @Test
    public void searchKeepsTheTracksHoldingEveryWord() throws IOException {
        addFruits();
        MusicPicker picker = start();
        SearchView search = ReflectionHelpers.getField(picker, "searchView");

        // "mid" matches Apple through its artist and Cherry through its album; "mid zeta" needs
        // both words, which only Apple has (artist Mid, album Zeta); the empty query brings back
        // every track.
        search.setQuery("mid", false);
        assertEquals(titles("Apple", "Cherry"), Host.titles(picker, titles("Apple", "Cherry")));
        search.setQuery("mid zeta", false);
        assertEquals(titles("Apple"), Host.titles(picker, titles("Apple")));
        search.setQuery("", false);
        assertEquals(titles("Apple", "Banana", "Cherry"), Host.titles(picker, titles("Apple", "Banana", "Cherry")));
    }

    @Test
    public void aSearchTypedWhileTheMediaStoreIsSlowListsItsOwnResults() throws Exception {
        // Registering the provider again returns the instance now serving the "media" authority,
        // whose database the test can then hold.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        addFruits();
        Host.addToMusicID3(Host.wav(Host.storage("Other/mid.wav"), 1000));
        Host.addToMusicID3(Host.wav(Host.storage("Other/zeta.wav"), 1000));
        MusicPicker picker = start();
        SearchView search = ReflectionHelpers.getField(picker, "searchView");

        // The media store's queries wait while a transaction holds its database.
        SQLiteDatabase db = ReflectionHelpers.getField(store, "db");
        // With the transaction open, the "zeta" search and then the "mid" search both block in the
        // media store, and the sleeps give their background work time to start and wait there.
        db.beginTransaction();
        search.setQuery("zeta", false);
        Thread.sleep(200);
        search.setQuery("mid", false);
        Thread.sleep(500);
        // Idling before the transaction ends runs whatever the blocked searches have already
        // posted, such as the app-table part of a result.
        idle();
        db.endTransaction();
        // The list must hold the later search's results, with the app-table file "mid" before the
        // media store tracks Apple and Cherry, and nothing from the "zeta" search that started
        // first.
        assertEquals(titles("mid", "Apple", "Cherry"), Host.titles(picker, titles("mid", "Apple", "Cherry")));
    }

    @Test
    public void keysOtherThanBackReachTheViews() {
        MusicPicker picker = start();
        SearchView search = ReflectionHelpers.getField(picker, "searchView");
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).expandActionView();
        idle();
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_M));
        assertEquals("m", search.getQuery().toString());
    }

    @Test
    public void eachSortItemReordersTheMediaStoreRows() throws IOException {
        addFruits();
        MusicPicker picker = start();
        int[] items = {R.id.action_album, R.id.action_artist, R.id.action_duration, R.id.action_track};
        List<List<String>> orders = Arrays.asList(titles("Banana", "Cherry", "Apple"),
                titles("Cherry", "Apple", "Banana"), titles("Banana", "Cherry", "Apple"),
                titles("Apple", "Banana", "Cherry"));
        for (int i = 0; i < items.length; i++) {
            // true means the picker handled the item; the expected orders are those traced at
            // addFruits.
            assertTrue(picker.onOptionsItemSelected(new RoboMenuItem(items[i])));
            assertEquals(orders.get(i), Host.titles(picker, orders.get(i)));
        }
    }

    @Test
    public void aRecreatedPickerKeepsTheChosenSort() throws IOException {
        addFruits();
        ActivityController<MusicPicker> controller = Robolectric.buildActivity(MusicPicker.class).setup();
        Host.rows(controller.get());
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_album));
        List<String> byAlbum = titles("Banana", "Cherry", "Apple");
        assertEquals(byAlbum, Host.titles(controller.get(), byAlbum));

        // recreate destroys the activity and builds a new one from its saved state, so the second
        // check covers the sort surviving that.
        controller.recreate();
        assertEquals(byAlbum, Host.titles(controller.get(), byAlbum));
    }

    @Test
    public void tapPreviewsTheTrackAndASecondTapStopsIt() throws IOException {
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        String path = Host.storage("Music/Apple.wav").getAbsolutePath();
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; here the
        // duration is 3000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MusicPicker picker = start();

        Host.row(picker, 0).performClick();
        idle();
        assertEquals(DataSource.toDataSource(path), shadowOf(picker.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(picker.player).getState());

        Host.row(picker, 0).performClick();
        idle();
        // The second tap on the same row stops the preview and releases the player, leaving the
        // field null.
        assertNull(picker.player);
    }

    @Test
    public void tapInEditModeAndSwipeRightOpenTheEditor() throws IOException {
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        String path = Host.storage("Music/Apple.wav").getAbsolutePath();
        // commit() writes the preference synchronously, so the picker reads it on start; with this
        // value a tap opens the editor instead of previewing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("action_list_preference", "1").commit();
        MusicPicker picker = start();

        Host.row(picker, 0).performClick();
        assertEditorOpened(picker, path);

        View row = Host.row(picker, 0);
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rvMusic);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The swipe goes down at x = 10, moves in 20 px steps from x = 30 across the list's width,
        // and lifts at the right edge, with event times rising by x ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 30; x <= list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // Two seconds of looper time let the swipe's animation and callbacks finish before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEditorOpened(picker, path);
    }

    private void assertEditorOpened(MusicPicker picker, String path) {
        // Each call takes the next started-for-result intent, so the tap and the swipe each have
        // to start the editor once.
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("com.zalledex.ringtone.RingdroidEditActivity", started.intent.getComponent().getClassName());
        // The intent's data is the file's plain absolute path, not a content URI.
        assertEquals(path, started.intent.getData().toString());
        assertEquals(1, started.requestCode);
    }

    @Test
    public void rowMenuOffersMediaStoreItemsOnlyForMediaStoreTracks() throws IOException {
        Host.addToMusicID3(Host.wav(Host.storage("Other/z.wav"), 1000));
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        MusicPicker picker = start();

        // Row 0 is the app-table track z, because that table is listed first, and row 1 is the
        // media store track; items 8, 9, 10, 11 and 13 belong to media store tracks only, while
        // item 5 is offered for both.
        for (int id : new int[]{8, 9, 10, 11, 13}) {
            assertNull(Host.rowMenu(picker, 0).findItem(id));
            assertNotNull(Host.rowMenu(picker, 1).findItem(id));
        }
        assertNotNull(Host.rowMenu(picker, 0).findItem(5));
    }

    @Test
    public void aLongPressedMenuActsOnItsOwnRow() throws IOException {
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        Host.addTrack("Banana", "Zed", "Alpha", 1000);
        MusicPicker picker = start();

        Host.rowMenu(picker, 0);
        // The menu is opened on row 0 first and then the long press is made on row 1, so deleting
        // Apple's file would show that the menu had kept the first row.
        assertTrue(Host.row(picker, 1).findViewById(R.id.item_more).performLongClick());
        picker.onContextItemSelected(new RoboMenuItem(5));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Host.storage("Music/Apple.wav").exists());
        assertFalse(Host.storage("Music/Banana.wav").exists());
    }

    @Test
    public void deleteRemovesTheFileTheRowAndTheListEntry() throws IOException {
        File own = Host.wav(Host.storage("Other/z.wav"), 1000);
        Host.addToMusicID3(own);
        Uri uri = Host.addTrack("Apple", "Mid", "Zeta", 3000);
        MusicPicker picker = start();

        // Position 1 is deleted first: removing the later row leaves position 0 still pointing at
        // z.
        for (int position : new int[]{1, 0}) {
            picker.onContextItemSelected(Host.rowMenu(picker, position).findItem(5));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertFalse(own.exists());
        assertFalse(Host.storage("Music/Apple.wav").exists());
        // All three places are checked: the files, the adapter, and the rows in both the media
        // store and the MusicID3 table.
        assertEquals(0, picker.adapter.getItemCount());
        assertEquals(0, count(uri, null));
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(0, db.query("MusicID3", null, null, null, null, null, null).getCount());
        db.close();
    }

    @Test
    public void emailItemsOpenASendChooserWithTheFileAttached() throws IOException {
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        MusicPicker picker = start();

        // Both items wrap a send intent in a chooser with the file attached through the app's file
        // provider; only item 15 addresses it to the author's address.
        for (int id : new int[]{6, 15}) {
            picker.onContextItemSelected(Host.rowMenu(picker, 0).findItem(id));
            Intent chooser = shadowOf(picker).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.parse("content://com.zalledex.ringtone.fileprovider/storage/Music/Apple.wav"),
                    send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(id == 15, Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL))
                    .contains(app.getString(R.string.author_email)));
        }
    }

    @Test
    public void defaultSoundItemsFlagTheRowAndSetTheDefault() throws IOException {
        Uri uri = Host.addTrack("Apple", "Mid", "Zeta", 3000);
        MusicPicker picker = start();
        // The four arrays run in parallel: item 8 goes with the ringtone type, flag and toast,
        // item 10 with the notification ones, and item 11 with the alarm ones.
        int[] items = {8, 10, 11};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        int[] toasts = {R.string.default_ringtone_success_message, R.string.default_notification_success_message,
                R.string.default_alarm_success_message};
        for (int i = 0; i < items.length; i++) {
            picker.onContextItemSelected(Host.rowMenu(picker, 0).findItem(items[i]));
            idle();
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(1, count(uri, flags[i] + " = 1"));
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void defaultSoundWithoutWriteSettingsOpensTheSettingsScreenOnly() throws IOException {
        Uri uri = Host.addTrack("Apple", "Mid", "Zeta", 3000);
        // Setting the write-settings app op to errored makes the app unable to change system
        // settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MusicPicker picker = start();

        picker.onContextItemSelected(Host.rowMenu(picker, 0).findItem(8));
        idle();
        // The picker only sends the user to the permission screen; the default ringtone and the
        // track's flag stay unset.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(picker).getNextStartedActivity().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, count(uri, "is_ringtone = 1"));
    }

    @Test
    public void contactItemOpensTheContactPickerWithTheTrackUri() throws IOException {
        Uri uri = Host.addTrack("Apple", "Mid", "Zeta", 3000);
        MusicPicker picker = start();

        picker.onContextItemSelected(Host.rowMenu(picker, 0).findItem(9));
        idle();
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(ChooseContactActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(uri, started.intent.getData());
        // Request code 2 and the track's media store URI as data are what the contact picker is
        // started with.
        assertEquals(2, started.requestCode);
    }

    @Test
    public void advancedSettingAppliesTheChosenKindAndCancelChangesNothing() throws IOException {
        Uri uri = Host.addTrack("Apple", "Mid", "Zeta", 3000);
        MusicPicker picker = start();

        picker.onContextItemSelected(Host.rowMenu(picker, 0).findItem(13));
        Intent intent = shadowOf(picker).getNextStartedActivity();
        int[] buttons = {R.id.rbRingtone, R.id.rbNotification, R.id.rbAlarm};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        AdvanceSetting setting;
        for (int i = 0; i < buttons.length; i++) {
            // Each pass builds a new AdvanceSetting from the same intent, and each starts with the
            // music button checked.
            setting = Robolectric.buildActivity(AdvanceSetting.class, intent).setup().get();
            assertTrue(((RadioButton) setting.findViewById(R.id.rbMusic)).isChecked());
            setting.findViewById(buttons[i]).performClick();
            setting.findViewById(R.id.btOK).performClick();
            assertTrue(setting.isFinishing());
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // Only the last choice, alarm, is left flagged, and is_music is cleared on the way.
        assertEquals(1, count(uri, "is_alarm = 1 AND is_music = 0"));
        assertEquals(app.getString(R.string.set_alarm_successful), ShadowToast.getTextOfLatestToast());

        setting = Robolectric.buildActivity(AdvanceSetting.class, intent).setup().get();
        setting.findViewById(R.id.rbRingtone).performClick();
        setting.findViewById(R.id.btCancel).performClick();
        assertTrue(setting.isFinishing());
        // Cancel leaves the flags as the last OK set them, so picking ringtone first changes
        // nothing.
        assertEquals(1, count(uri, "is_alarm = 1 AND is_ringtone = 0"));
    }

    @Test
    public void drawerAndOptionsItemsStartTheirScreens() throws IOException {
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        MusicPicker picker = start();
        NavigationView navigation = (NavigationView) picker.findViewById(R.id.navigation);
        Object[][] screens = {{R.id.action_about, AboutActivity.class}, {R.id.action_record, SoundRecorder.class},
                {R.id.action_refresh, ScanMusic.class}, {R.id.action_browse, AndroidFileBrowser.class},
                {R.id.action_contact, ChooseContactActivity.class}, {R.id.action_option, SettingsActivity.class},
                {R.id.action_hidden, HiddenFolderList.class}, {R.id.action_show, ShowFolderList.class}};
        for (Object[] screen : screens) {
            int id = (Integer) screen[0];
            navigation.getMenu().performIdentifierAction(id, 0);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
            // Every screen is reached from the drawer, and all but the hidden-folder and
            // shown-folder lists are reached from the options menu as well.
            if (id != R.id.action_hidden && id != R.id.action_show) {
                picker.onOptionsItemSelected(new RoboMenuItem(id));
                assertEquals(((Class<?>) screen[1]).getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
            }
        }
        navigation.getMenu().performIdentifierAction(R.id.action_hidden, 0);
        HashMap<String, Integer> folders = new HashMap<>();
        // With the one track stored under Music, the folder extra has to be a map from that
        // folder's absolute path to 1.
        folders.put(Host.storage("Music").getAbsolutePath(), 1);
        assertEquals(folders, shadowOf(picker).getNextStartedActivity().getSerializableExtra("folder"));

        navigation.getMenu().performIdentifierAction(R.id.action_pro, 0);
        assertEquals("market://details?id=com.zalledex.ringtone.paid", shadowOf(picker).getNextStartedActivity().getDataString());
        navigation.getMenu().performIdentifierAction(R.id.action_rate, 0);
        assertEquals("market://details?id=com.zalledex.ringtone", shadowOf(picker).getNextStartedActivity().getDataString());
        // The rate item records that the user rated, which the back key checks later.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_rated_preference", false));
    }

    private AlertDialog pressBack(MusicPicker picker) {
        // Clearing the recorded dialog first means a null result shows that this back press opened
        // none.
        ShadowDialog.reset();
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backAsksToRateUntilRatedThenExits() {
        MusicPicker picker = start();
        // The three passes share one test, so the rating choice of one carries over to the next;
        // Host.setUp resets the rated flag only between tests.
        AlertDialog dialog = pressBack(picker);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btNo).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(picker.isFinishing());
        // Declining closes the dialog and exits without starting the store.
        assertNull(shadowOf(picker).getNextStartedActivity());

        picker = start();
        dialog = pressBack(picker);
        dialog.findViewById(R.id.btYes).performClick();
        assertEquals("market://details?id=com.zalledex.ringtone", shadowOf(picker).getNextStartedActivity().getDataString());
        assertTrue(picker.isFinishing());

        picker = start();
        // Once the user has rated, back exits at once without asking.
        assertNull(pressBack(picker));
        assertTrue(picker.isFinishing());
    }
}

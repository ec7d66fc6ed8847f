/*
 * Robolectric tests that drive the app's folder screens the way a user would: the file browser,
 * the BrowseFolder picker reached from settings, the hidden and shown folder lists, and the about
 * screen. Every test starts from the storage made in setUp, reads a screen through labels() and
 * taps rows through click(), both keyed by the text a row shows. Results between activities are
 * not passed on automatically, so each test hands an activity's result code and intent to its
 * caller with receiveResult. Static RingtoneSettings fields are assigned before an activity is
 * built, because the screens act on their values when created.
 */
package com.zalledex.ringtone.filebrowser;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.Host;
import com.zalledex.ringtone.MusicPicker;
import com.zalledex.ringtone.filebrowser.list.FileEntry;
import com.zalledex.ringtone.util.AboutActivity;
import com.zalledex.ringtone.util.DatabaseHelper;
import com.zalledex.ringtone.util.RingtoneSettings;
import com.zalledex.ringtone.util.SettingsActivity;
import com.zalledex.ringtone.util.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest {

    /**
     * Supplies the resource strings for expected labels and toasts, and owns the default shared
     * preferences the settings test reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File music;
    private File other;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        // Shared layout for every test: the tests expect Music to list Apple.wav, and Other to
        // hold b.wav, which is also registered in the media store.
        Host.addTrack("Apple", "Mid", "Zeta", 1000);
        Host.addToMediaStore(Host.wav(Host.storage("Other/b.wav"), 1000));
        // A non-audio file in Music; the Music listing is expected to show only Apple.wav, so this
        // checks that such files are left out.
        new File(Host.storage("Music"), "notes.txt").createNewFile();
        music = Host.storage("Music");
        other = Host.storage("Other");
    }

    /**
     * Turns the list in mainListView into its visible strings, in adapter order. Rows backed by a
     * FileEntry report getLabel(); any other item is rendered with getView and read from its
     * row_folder_name text, so one helper compares both file rows and folder-path rows.
     */
    private static List<String> labels(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.mainListView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            labels.add(item instanceof FileEntry ? ((FileEntry) item).getLabel()
                    : ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_folder_name)).getText().toString());
        }
        return labels;
    }

    /**
     * The index comes from labels(), so with duplicate labels only the earliest matching row is
     * tapped.
     */
    private static void click(Activity activity, String label) {
        ListView list = (ListView) activity.findViewById(R.id.mainListView);
        shadowOf(list).performItemClick(labels(activity).indexOf(label));
    }

    /**
     * Label of the row that heads every folder listing; at the top level it is the only fixed row,
     * giving [refresh, /Music, /Other].
     */
    private String refresh() {
        return app.getString(R.string.current_dir);
    }

    /**
     * Label of the row that moves to the parent folder, listed second inside any folder below the
     * top level.
     */
    private String up() {
        return app.getString(R.string.up_one_level);
    }

    @Test
    public void fileBrowserNavigatesAndOpensAnAudioFileInTheEditor() {
        // Set before the browser is built so it opens at the top level instead of a remembered
        // folder.
        RingtoneSettings.openLastFolder = false;
        AndroidFileBrowser browser = Robolectric.buildActivity(AndroidFileBrowser.class).setup().get();
        assertEquals(Arrays.asList(refresh(), "/Music", "/Other"), labels(browser));
        click(browser, "/Music");
        assertEquals(Arrays.asList(refresh(), up(), "/Apple.wav"), labels(browser));
        click(browser, up());
        assertEquals(Arrays.asList(refresh(), "/Music", "/Other"), labels(browser));
        click(browser, "/Music");
        // Choosing an audio file starts the editor with the file's absolute path as the intent
        // data and closes the browser.
        click(browser, "/Apple.wav");
        Intent editor = shadowOf(browser).getNextStartedActivity();
        assertEquals("com.zalledex.ringtone.RingdroidEditActivity", editor.getComponent().getClassName());
        assertEquals(new File(music, "Apple.wav").getAbsolutePath(), editor.getData().toString());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void fileBrowserStartsInTheLastBrowsedFolderAfterARestart() {
        RingtoneSettings.openLastFolder = false;
        org.robolectric.android.controller.ActivityController<AndroidFileBrowser> controller =
                Robolectric.buildActivity(AndroidFileBrowser.class).setup();
        click(controller.get(), "/Other");
        // Running the first browser through to destroy is what lets the second one find Other as
        // the last folder.
        controller.pause().stop().destroy();

        RingtoneSettings.musicDirPath = "/";
        // A MusicPicker is created in between with musicDirPath set to "/", and the reopened
        // browser must still start in Other.
        Robolectric.buildActivity(MusicPicker.class).setup();
        RingtoneSettings.openLastFolder = true;
        AndroidFileBrowser browser = Robolectric.buildActivity(AndroidFileBrowser.class).setup().get();
        assertEquals(Arrays.asList(refresh(), up(), "/b.wav"), labels(browser));
    }

    @Test
    public void browseFolderStartsInTheTypesFolderNavigatesAndReturnsTheFolderShown() {
        // Type 2 pairs with the ringtone folder setting, as in the key list of the settings test,
        // so the picker must open in Other.
        RingtoneSettings.ringtoneFolderSetting = other.getAbsolutePath();
        Intent intent = new Intent(app, BrowseFolder.class).putExtra("type", 2);
        BrowseFolder picker = Robolectric.buildActivity(BrowseFolder.class, intent).setup().get();
        assertEquals(Arrays.asList(refresh(), up(), "/b.wav"), labels(picker));
        // Up from Other reaches the common parent, where Music can be tapped; select then returns
        // the folder being shown.
        click(picker, up());
        click(picker, "/Music");
        picker.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen path comes back as the result intent's action string, not as its data or an
        // extra.
        assertEquals(music.getAbsolutePath(), shadowOf(picker).getResultIntent().getAction());

        // A fresh picker on the same intent checks that cancelling gives RESULT_CANCELED and no
        // intent.
        picker = Robolectric.buildActivity(BrowseFolder.class, intent).setup().get();
        picker.findViewById(R.id.btnCancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void settingsKeepTheActionAndTheFoldersChosenInBrowseFolder() {
        // All four folder settings start at Music, so the odd types below make a real change.
        RingtoneSettings.musicFolderSetting = RingtoneSettings.ringtoneFolderSetting = music.getAbsolutePath();
        RingtoneSettings.notificationFolderSetting = RingtoneSettings.alarmFolderSetting = music.getAbsolutePath();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference action = (ListPreference) fragment.findPreference("action_list_preference");
        // ListPreference.setValue does not call the change listener, so the listener is invoked by
        // hand first and must accept the value; setValue then persists "1" to the default shared
        // preferences.
        assertTrue(action.getOnPreferenceChangeListener().onPreferenceChange(action, "1"));
        action.setValue("1");
        assertEquals("1", RingtoneSettings.actionListValue);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("action_list_preference", null));

        // Indexed by type minus one: 1 music, 2 ringtone, 3 notification, 4 alarm, the same number
        // each preference screen must put in its started intent.
        String[] keys = {"music_folder_preference", "ringtone_folder_preference", "notification_folder_preference",
                "alarm_folder_preference"};
        // Odd types pick Other and even types Music, each time going up from Music to the parent:
        // type 1 taps /Other, type 2 /Music, and so on, which gives the values asserted after the
        // loop.
        for (int type = 1; type <= 4; type++) {
            PreferenceScreen item = (PreferenceScreen) fragment.findPreference(keys[type - 1]);
            fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), item);
            ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(type, started.intent.getIntExtra("type", 0));
            BrowseFolder picker = Robolectric.buildActivity(BrowseFolder.class, started.intent).setup().get();
            click(picker, up());
            click(picker, type % 2 == 0 ? "/Music" : "/Other");
            picker.findViewById(R.id.btnSelect).performClick();
            // The picker's result is handed back under the original intent so the fragment can
            // update the summary, the stored value and the matching static field.
            shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

            String chosen = (type % 2 == 0 ? music : other).getAbsolutePath();
            assertEquals(chosen, item.getSummary());
            assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(app).getString(keys[type - 1], null));
        }
        assertEquals(other.getAbsolutePath(), RingtoneSettings.musicFolderSetting);
        assertEquals(music.getAbsolutePath(), RingtoneSettings.ringtoneFolderSetting);
        assertEquals(other.getAbsolutePath(), RingtoneSettings.notificationFolderSetting);
        assertEquals(music.getAbsolutePath(), RingtoneSettings.alarmFolderSetting);
    }

    @Test
    public void hidingAFolderTakesItsTracksOutOfTheList() {
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        Host.rows(picker);
        ((android.support.design.widget.NavigationView) picker.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.action_hidden, 0);
        // The hidden-folder menu item starts HiddenFolderList, built here from the intent the
        // picker started; two rows, the paths of Music and Other, are expected.
        HiddenFolderList list = Robolectric.buildActivity(HiddenFolderList.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        assertEquals(2, labels(list).size());
        click(list, other.getAbsolutePath());
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();

        // HideFolder, built from the intent the list started for Other, hides that folder on
        // select and reports success with a toast.
        HideFolder hide = Robolectric.buildActivity(HideFolder.class, started.intent).setup().get();
        hide.findViewById(R.id.btnSelect).performClick();
        assertEquals(app.getString(R.string.hidden_successful_text), ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(started.intent, shadowOf(hide).getResultCode(), shadowOf(hide).getResultIntent());
        // Once the result reaches the list, Other is gone, and a new picker lists only Apple
        // because b.wav lives in Other.
        assertEquals(Arrays.asList(music.getAbsolutePath()), labels(list));
        assertEquals(Arrays.asList("Apple"), Host.titles(Robolectric.buildActivity(MusicPicker.class).setup().get(),
                Arrays.asList("Apple")));

        // Hiding the same folder again is refused: a failure toast and RESULT_CANCELED.
        hide = Robolectric.buildActivity(HideFolder.class, started.intent).setup().get();
        hide.findViewById(R.id.btnSelect).performClick();
        assertEquals(app.getString(R.string.hidden_failure_text), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hide).getResultCode());
    }

    @Test
    public void showingAHiddenFolderBringsItsTracksBack() {
        // Marks Other hidden by writing its path straight into the Folder table, the table hiding
        // fills, and closes the database before any activity reads it.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", other.getAbsolutePath());
        db.insert("Folder", null, values);
        db.close();
        assertEquals(Arrays.asList("Apple"), Host.titles(Robolectric.buildActivity(MusicPicker.class).setup().get(),
                Arrays.asList("Apple")));

        ShowFolderList list = Robolectric.buildActivity(ShowFolderList.class).setup().get();
        assertEquals(Arrays.asList(other.getAbsolutePath()), labels(list));
        click(list, other.getAbsolutePath());
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        ShowFolder show = Robolectric.buildActivity(ShowFolder.class, started.intent).setup().get();
        show.findViewById(R.id.btnSelect).performClick();
        assertEquals(app.getString(R.string.show_successful_text), ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(started.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        // After the show result returns the list is empty, and a new picker lists b again beside
        // Apple.
        assertEquals(Arrays.asList(), labels(list));
        assertEquals(Arrays.asList("Apple", "b"), Host.titles(Robolectric.buildActivity(MusicPicker.class).setup().get(),
                Arrays.asList("Apple", "b")));
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The content view is a single TextView holding the app name and version on two lines.
        assertEquals("Ringtone Maker\n1.0", ((TextView) shadowOf(about).getContentView()).getText().toString());
    }
}

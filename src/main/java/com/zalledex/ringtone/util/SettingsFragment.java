/*
 * Keeps the preference screen and RingtoneSettings' static fields in step. onCreate inflates the
 * preferences, copies the current action value and the four folder paths into the widgets, and
 * attaches to each folder entry a BrowseFolder intent carrying a type extra. A click on a folder
 * entry starts that intent for a result, using request code 0 to 3. onActivityResult then writes
 * the chosen path into the matching static field, the entry's summary and SharedPreferences. The
 * request codes in onPreferenceTreeClick and the branches in onActivityResult must stay paired.
 */
package com.zalledex.ringtone.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.filebrowser.BrowseFolder;

/**
 * Fragment handling preference screens.
 */

public class SettingsFragment extends PreferenceFragment {

    /**
     * Kept as fields so onActivityResult can update summaries after the picker returns; each is
     * assigned in onCreate.
     */
    PreferenceScreen musicFolderPreference;
    PreferenceScreen ringtoneFolderPreference;
    PreferenceScreen alarmFolderPreference;
    PreferenceScreen notificationFolderPreference;

    /**
     * Built once in onCreate and reused on every click in onPreferenceTreeClick.
     */
    Intent musicIntent;
    Intent ringtoneIntent;
    Intent alarmIntent;
    Intent notificationIntent;

    private FirebaseAnalytics analytics;

    /**
     * RESULT_CANCELED leaves the setting unchanged, and any other code is accepted. The chosen
     * folder path comes back in the result intent's action string.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The codes map 0 to music, 1 to ringtone, 2 to alarm and 3 to notification, matching
        // onPreferenceTreeClick; any other code is ignored.
        if (requestCode == 0) {
            if (resultCode != Activity.RESULT_CANCELED) {
                // data is read without a null check, so a result that is not a cancel must carry
                // an intent.
                RingtoneSettings.musicFolderSetting = data.getAction();
                musicFolderPreference.setSummary(RingtoneSettings.musicFolderSetting);
                getActivity().onContentChanged();
                // The editor belongs to the preference's SharedPreferences, and commit writes
                // synchronously, so the path is stored under the same key the preference uses.
                SharedPreferences.Editor editor = musicFolderPreference.getEditor();
                editor.putString("music_folder_preference", RingtoneSettings.musicFolderSetting);
                editor.commit();
            }
        } else if (requestCode == 1) {
            if (resultCode != Activity.RESULT_CANCELED) {
                RingtoneSettings.ringtoneFolderSetting = data.getAction();
                ringtoneFolderPreference.setSummary(RingtoneSettings.ringtoneFolderSetting);
                getActivity().onContentChanged();
                SharedPreferences.Editor editor = ringtoneFolderPreference.getEditor();
                editor.putString("ringtone_folder_preference", RingtoneSettings.ringtoneFolderSetting);
                editor.commit();
            }
        } else if (requestCode == 2) {
            if (resultCode != Activity.RESULT_CANCELED) {
                // Request code 2 is the alarm folder, although its BrowseFolder type extra is 4.
                RingtoneSettings.alarmFolderSetting = data.getAction();
                alarmFolderPreference.setSummary(RingtoneSettings.alarmFolderSetting);
                getActivity().onContentChanged();
                SharedPreferences.Editor editor = alarmFolderPreference.getEditor();
                editor.putString("alarm_folder_preference", RingtoneSettings.alarmFolderSetting);
                editor.commit();
            }
        } else if (requestCode == 3) {
            if (resultCode != Activity.RESULT_CANCELED) {
                RingtoneSettings.notificationFolderSetting = data.getAction();
                notificationFolderPreference.setSummary(RingtoneSettings.notificationFolderSetting);
                getActivity().onContentChanged();
                SharedPreferences.Editor editor = notificationFolderPreference.getEditor();
                editor.putString("notification_folder_preference", RingtoneSettings.notificationFolderSetting);
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findPreference; a key missing from the XML would come back null and the
        // casts and calls below would throw.
        addPreferencesFromResource(R.xml.setting_preferences);
        // firebase analytics instance
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // keep the chosen action in sync
        ListPreference actionList = (ListPreference) findPreference("action_list_preference");
        // The list is seeded from the in-memory static value, not only from what the preference
        // has stored.
        actionList.setValue(RingtoneSettings.actionListValue);
        actionList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Returning true also lets the ListPreference persist the new value itself.
                RingtoneSettings.actionListValue = newValue.toString();
                return true;
            }
        });

        // music folder
        musicFolderPreference = (PreferenceScreen) findPreference("music_folder_preference");
        musicIntent = new Intent();
        musicIntent.setClass(getActivity(), BrowseFolder.class);
        // Type extras are 1 for music, 2 for ringtone, 3 for notification and 4 for alarm, which
        // differ from the request codes used when launching.
        musicIntent.putExtra("type", 1);
        musicFolderPreference.setIntent(musicIntent);
        musicFolderPreference.setSummary(RingtoneSettings.musicFolderSetting);
        // The current path becomes the default value, so a missing stored entry falls back to it.
        musicFolderPreference.setDefaultValue(RingtoneSettings.musicFolderSetting);

        // ringtone folder
        ringtoneFolderPreference = (PreferenceScreen) findPreference("ringtone_folder_preference");
        ringtoneIntent = new Intent();
        ringtoneIntent.setClass(getActivity(), BrowseFolder.class);
        ringtoneIntent.putExtra("type", 2);
        ringtoneFolderPreference.setIntent(ringtoneIntent);
        // Titles for the ringtone, alarm and notification entries are set here; the music entry
        // keeps its title from the XML.
        ringtoneFolderPreference.setTitle(R.string.title_ringtone_intent_preference);
        ringtoneFolderPreference.setSummary(RingtoneSettings.ringtoneFolderSetting);
        ringtoneFolderPreference.setDefaultValue(RingtoneSettings.ringtoneFolderSetting);

        // alarm folder
        alarmFolderPreference = (PreferenceScreen) findPreference("alarm_folder_preference");
        alarmIntent = new Intent();
        alarmIntent.setClass(getActivity(), BrowseFolder.class);
        alarmIntent.putExtra("type", 4);
        alarmFolderPreference.setIntent(alarmIntent);
        alarmFolderPreference.setTitle(R.string.title_alarm_intent_preference);
        alarmFolderPreference.setSummary(RingtoneSettings.alarmFolderSetting);
        alarmFolderPreference.setDefaultValue(RingtoneSettings.alarmFolderSetting);

        // notification folder
        notificationFolderPreference = (PreferenceScreen) findPreference("notification_folder_preference");
        notificationIntent = new Intent();
        notificationIntent.setClass(getActivity(), BrowseFolder.class);
        notificationIntent.putExtra("type", 3);
        notificationFolderPreference.setIntent(notificationIntent);
        notificationFolderPreference.setTitle(R.string.title_notification_intent_preference);
        notificationFolderPreference.setSummary(RingtoneSettings.notificationFolderSetting);
        notificationFolderPreference.setDefaultValue(RingtoneSettings.notificationFolderSetting);
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen prefScreen, final Preference preference) {
        // The key decides which stored intent and request code are used.
        String key = preference.getKey();
        if (key.equals("music_folder_preference")) {
            startActivityForResult(musicIntent, 0);
        } else if (key.equals("ringtone_folder_preference")) {
            startActivityForResult(ringtoneIntent, 1);
        } else if (key.equals("alarm_folder_preference")) {
            startActivityForResult(alarmIntent, 2);
        } else if (key.equals("notification_folder_preference")) {
            startActivityForResult(notificationIntent, 3);
        }
        // Returns true for every preference without calling super, so all clicks count as handled
        // and only the four folder keys launch anything.
        return true;
    }
}

/*
 * Robolectric test for renaming a track through EditTagActivity, reached from a row's context menu
 * in MusicPicker. rename() drives one full round trip, including a rejected blank title, and hands
 * the editor's result back to the picker in lifecycle order; the test then checks each row shows
 * its new title in the same place.
 */
package com.zalledex.ringtone.util;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.Host;
import com.zalledex.ringtone.MusicPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTagActivityTest {

    /**
     * Context item 14 of the row opens the editor for a result with request code 6, prefilled with
     * the row's current title and with details starting "Type: wav".
     */
    private void rename(ActivityController<MusicPicker> picker, int position, String title) {
        picker.get().onContextItemSelected(Host.rowMenu(picker.get(), position).findItem(14));
        ShadowActivity.IntentForResult started = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class, started.intent).setup().get();
        EditText titleText = (EditText) editor.findViewById(R.id.etTitle);
        assertEquals(Host.titles(picker.get()).get(position), titleText.getText().toString());
        assertTrue(((TextView) editor.findViewById(R.id.tvDetails)).getText().toString().startsWith("Type: wav\n"));

        // A title of only a space counts as no title: a toast appears and the editor stays open.
        titleText.setText(" ");
        editor.findViewById(R.id.btOK).performClick();
        assertEquals(editor.getString(R.string.tag_no_title), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        titleText.setText(title);
        editor.findViewById(R.id.btOK).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The picker is stopped and restarted before the result arrives and resumed after it, the
        // order Android uses when an activity returns a result.
        picker.pause().stop().restart();
        shadowOf(picker.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        picker.resume();
    }

    @Test
    public void renamedTracksShowTheirNewTitlesAfterTheReturn() throws Exception {
        Host.setUp();
        Host.addToMusicID3(Host.wav(Host.storage("Other/z.wav"), 1000));
        Host.addTrack("Apple", "Mid", "Zeta", 3000);
        ActivityController<MusicPicker> picker = Robolectric.buildActivity(MusicPicker.class).setup();
        // Row 0 is z, written to the MusicID3 table, and row 1 is Apple; each rename must change
        // only its own row and keep this order.
        assertEquals(Arrays.asList("z", "Apple"), Host.titles(picker.get(), Arrays.asList("z", "Apple")));

        rename(picker, 0, "Zebra");
        assertEquals(Arrays.asList("Zebra", "Apple"), Host.titles(picker.get(), Arrays.asList("Zebra", "Apple")));
        rename(picker, 1, "Avocado");
        assertEquals(Arrays.asList("Zebra", "Avocado"), Host.titles(picker.get(), Arrays.asList("Zebra", "Avocado")));
    }
}

/*
 * Robolectric test for dragging the fast-scroll thumb of MusicPicker's track list. drag() sends
 * one touch event near the right edge and runs the main looper so posted scrolling takes effect;
 * the test checks the first and last rows reached and the section name shown while dragging.
 */
package com.zalledex.ringtone.widget.fastscroller;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;

import com.zalledex.lc.R;
import com.zalledex.ringtone.Host;
import com.zalledex.ringtone.MusicPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FastScrollRecyclerViewTest {

    private void drag(FastScrollRecyclerView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is 4 px in from the right edge, where the thumb is dragged.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, list.getWidth() - 4, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void draggingTheThumbScrollsAndShowsTheSectionOfTheRowReached() throws Exception {
        Host.setUp();
        // "1 one" plus A to T gives 21 rows, positions 0 to 20; the digit-led title is expected
        // under section "#".
        Host.addTrack("1 one", "a", "b", 1000);
        for (char c = 'A'; c <= 'T'; c++) {
            Host.addTrack(c + " song", "a", "b", 1000);
        }
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        FastScrollRecyclerView list = (FastScrollRecyclerView) picker.findViewById(R.id.rvMusic);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 21);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();

        drag(list, MotionEvent.ACTION_DOWN, list.getHeight() / 2f);
        // Dragging to the bottom reaches the last row, T at position 20; dragging to the top
        // returns to position 0, whose section is "#".
        drag(list, MotionEvent.ACTION_MOVE, list.getHeight() - 1);
        assertEquals("T", list.sectionName);
        assertEquals(20, layout.findLastVisibleItemPosition());
        drag(list, MotionEvent.ACTION_MOVE, 0);
        assertEquals("#", list.sectionName);
        assertEquals(0, layout.findFirstVisibleItemPosition());
        drag(list, MotionEvent.ACTION_UP, 0);
        // Lifting the finger clears the section name.
        assertNull(list.sectionName);
    }
}

package android.support.v7.widget.helper;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ItemTouchUIUtilsTest {

    @Test
    public void draggedViewRisesAboveItsSiblingsAndGetsItsElevationBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        View dragged = new View(activity);
        float[] elevations = {2f, 4f, 0f};
        View[] children = {new View(activity), new View(activity), dragged};
        for (int i = 0; i < children.length; i++) {
            ViewCompat.setElevation(children[i], elevations[i]);
            list.addView(children[i]);
        }
        ItemTouchUIUtils.Api21Impl util = new ItemTouchUIUtils.Api21Impl();

        util.onDraw(new Canvas(), list, dragged, 3f, 7f, 2, true);
        assertEquals(5f, ViewCompat.getElevation(dragged), 0f);
        assertEquals(3f, dragged.getTranslationX(), 0f);
        // A later call while still active keeps the first saved value.
        util.onDraw(new Canvas(), list, dragged, 0f, 0f, 2, true);
        assertEquals(5f, ViewCompat.getElevation(dragged), 0f);

        util.clearView(dragged);
        assertEquals(0f, ViewCompat.getElevation(dragged), 0f);
        assertEquals(0f, dragged.getTranslationY(), 0f);
    }
}

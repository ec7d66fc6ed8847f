/*
 * Moves an item view that is being dragged or swiped, and in the Api21Impl subclass lifts it above
 * its siblings. BaseImpl moves the view by translating it by dX and dY, and clearView puts it back
 * at its laid-out position. Api21Impl first raises the view's elevation once per gesture. It keeps
 * the old value in the view tag item_touch_helper_previous_elevation. Its clearView restores that
 * value and empties the tag. So the order onDraw while active, then clearView, is what keeps the
 * saved elevation correct from one gesture to the next.
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class ItemTouchUIUtils {

    /**
     * Adds the elevation handling on top of BaseImpl's translation, and calls the superclass last
     * in both overrides so the move still happens.
     */
    static class Api21Impl extends BaseImpl {

        /**
         * Starts at 0, so with no other children, or all of them at or below 0, this returns 0.
         */
        private float findMaxElevation(RecyclerView recyclerView, View view) {
            int childCount = recyclerView.getChildCount();
            float max = 0.0f;
            int i = 0;
            while (i < childCount) {
                float elevation;
                View childAt = recyclerView.getChildAt(i);
                // The moving view is skipped so that its own elevation never counts toward the
                // maximum it is raised above.
                if (childAt == view) {
                    elevation = max;
                } else {
                    elevation = ViewCompat.getElevation(childAt);
                    // Keeps a running maximum over the other children, so with elevations 2, 4 and
                    // 3 the loop ends with 4.
                    if (elevation <= max) {
                        elevation = max;
                    }
                }
                i++;
                max = elevation;
            }
            return max;
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // A null tag marks the first call with isCurrentlyActive set. Saving only then keeps
            // later calls from storing the raised value as the one to restore.
            if (isCurrentlyActive && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                // Boxed as a Float so that clearView's instanceof check recognises it when it
                // reads the tag back.
                Float originalElevation = ViewCompat.getElevation(view);
                // Puts the view 1 above the highest of the other children. For example, if the
                // others are at 2 and 4, this gives 5.
                ViewCompat.setElevation(view, 1.0f + findMaxElevation(recyclerView, view));
                view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
            // Translation is applied after the elevation change, on every call, active or not.
            super.onDraw(canvas, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(View view) {
            Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                // Puts back the elevation the view had before the first active onDraw.
                ViewCompat.setElevation(view, (Float) tag);
            }
            // Cleared even when the tag is not a Float, so the next raise saves a fresh value.
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }
    }

    /**
     * The plain form: only translation, with nothing done in onDrawOver or onSelected.
     */
    static class BaseImpl implements ItemTouchUIUtil {

        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Translation moves the drawn view relative to its layout position, so the list does
            // not lay itself out again as the finger moves.
            view.setTranslationX(dX);
            view.setTranslationY(dY);
        }

        @Override
        public void clearView(View view) {
            // Zero translation returns the view to exactly where the layout placed it.
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }

        @Override
        public void onSelected(View view) {
        }
    }
}

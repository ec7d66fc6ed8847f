package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

class c {

    static class a extends b {

        /**
         * Starts at 0, so with no other children, or all of them at or below 0, this returns 0.
         */
        private float a(RecyclerView recyclerView, View view) {
            int childCount = recyclerView.getChildCount();
            float max = 0.0f;
            int i = 0;
            while (i < childCount) {
                float l;
                View childAt = recyclerView.getChildAt(i);
                if (childAt == view) {
                    l = max;
                } else {
                    l = ViewCompat.getElevation(childAt);
                    if (l <= max) {
                        l = max;
                    }
                }
                i++;
                max = l;
            }
            return max;
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            // A null tag marks the first call with z set. Saving only then keeps later calls from
            // storing the raised value as the one to restore.
            if (z && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                Float valueOf = Float.valueOf(ViewCompat.getElevation(view));
                // Puts the view 1 above the highest of the other children. For example, if the
                // others are at 2 and 4, this gives 5.
                ViewCompat.setElevation(view, 1.0f + a(recyclerView, view));
                view.setTag(R.id.item_touch_helper_previous_elevation, valueOf);
            }
            super.onDraw(canvas, recyclerView, view, f, f2, i, z);
        }

        @Override
        public void clearView(View view) {
            Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                ViewCompat.setElevation(view, ((Float) tag).floatValue());
            }
            // Cleared even when the tag is not a Float, so the next raise saves a fresh value.
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }
    }

    static class b implements ItemTouchUIUtil {

        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            view.setTranslationX(f);
            view.setTranslationY(f2);
        }

        @Override
        public void clearView(View view) {
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
        }

        @Override
        public void onSelected(View view) {
        }
    }
}

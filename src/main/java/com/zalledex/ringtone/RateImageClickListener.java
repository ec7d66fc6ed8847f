/*
 * Handles a tap on the rate dialog's image: logs a Rate event and calls rateApp, which records the
 * app as rated and opens its store page, then closes the dialog and finishes the activity.
 */
package com.zalledex.ringtone;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

class RateImageClickListener implements View.OnClickListener {

     final MusicPicker picker;
    final AlertDialog dialog;

    RateImageClickListener(MusicPicker picker, AlertDialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Bundle extras = new Bundle();
        extras.putString("onKeyDown", "ImageView");
        picker.analytics.logEvent("Rate", extras);

        picker.rateApp();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        picker.finish();
    }
}

/*
 * Handles the rate dialog's No button: logs a Rate event, closes the dialog and finishes the
 * activity without rating, so isRated stays false and Back shows the dialog again.
 */
package com.zalledex.ringtone;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

class RateNoClickListener implements View.OnClickListener {
     final MusicPicker picker;
    final AlertDialog dialog;

    RateNoClickListener(MusicPicker picker, AlertDialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Bundle extras = new Bundle();
        extras.putString("onKeyDown", "No");
        picker.analytics.logEvent("Rate", extras);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        picker.finish();
    }
}

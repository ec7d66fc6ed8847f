/*
 * Stand-in for the third-party manager SDK, which no registry serves here: init does nothing,
 * and the Back key finishes the activity it is given.
 */
package sdk.manager.core;

import android.app.Activity;
import android.content.Context;

public class Mgr {

    public static void init(Context context) {
    }

    public static void onBackKey(Context context, Activity activity, int code) {
        activity.finish();
    }
}

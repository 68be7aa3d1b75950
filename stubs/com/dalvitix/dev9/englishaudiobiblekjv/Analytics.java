// Stand-in for the app's analytics service (an outside event-tracking service that is not part
// of this build). It sends nothing: every event is only written to the log.
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}

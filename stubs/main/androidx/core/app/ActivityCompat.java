// Stand-in for androidx.core's ActivityCompat, which no registry here serves: only the call the app
// makes, handed on to the framework's own Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This needs API 23, while androidx answers the request itself on older levels, where
        // Activity has no such method.
        activity.requestPermissions(permissions, requestCode);
    }
}

// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the call the app
// makes, handed on to the framework's own Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // This needs API 23, unlike androidx, which calls checkPermission with this process's pid
        // and uid on every level.
        return context.checkSelfPermission(permission);
    }
}

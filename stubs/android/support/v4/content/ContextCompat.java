/*
 * Stand-in for the support library's ContextCompat (not served by any registry reached here):
 * only startForegroundService, handed on to the framework.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}

/*
 * Stand-in for the JPush push SDK (no registry serves it): only the members this app calls.
 * It keeps the tags the app sets, for this process; there is no push service behind it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPush";
    private static boolean sDebugMode;
    private static Set<String> sTags = new HashSet<>();

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void init(Context context) {
        if (sDebugMode) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        sTags = new HashSet<>(tags);
        Log.d(TAG, "tags #" + sequence + ": " + sTags);
    }
}

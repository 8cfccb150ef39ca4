/*
 * Stand-in for the Fit preferences library (no registry serves it): only the members this app
 * calls.
 */
package fit.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
    public static SharedPreferences.Editor getSharedPreferenceEditor(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }
}

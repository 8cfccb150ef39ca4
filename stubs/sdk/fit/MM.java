/*
 * Stand-in for the Fit preferences library (no registry serves it): only the members this app
 * calls. An MM stores one class's objects in a named SharedPreferences file; Fit finds it as the
 * class named after the stored class plus "_Preference".
 */
package fit;

import android.content.Context;
import android.content.SharedPreferences;

public interface MM<T> {
    SharedPreferences.Editor save(Context context, String name, T obj);

    T get(Context context, String name);
}

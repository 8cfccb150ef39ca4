/*
 * Stand-in for the Fit preferences library (no registry serves it): only the members this app
 * calls. save and get go through the class's MM (see MM); each save also records the file name
 * under the class, so that clear(context, class) empties every file that class was saved in.
 */
package fit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class Fit {
    private static final String INDEX = "fit_index";

    public static <T> void save(Context context, String name, T obj) {
        mm(obj.getClass()).save(context, name, obj).apply();
        SharedPreferences index = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE);
        Set<String> names = new HashSet<>(index.getStringSet(obj.getClass().getName(), new HashSet<String>()));
        names.add(name);
        index.edit().putStringSet(obj.getClass().getName(), names).apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String name, Class<T> cls) {
        return ((MM<T>) mm(cls)).get(context, name);
    }

    public static void clear(Context context, Class<?> cls) {
        SharedPreferences index = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE);
        for (String name : index.getStringSet(cls.getName(), new HashSet<String>())) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
        }
        index.edit().remove(cls.getName()).apply();
    }

    @SuppressWarnings("unchecked")
    private static MM<Object> mm(Class<?> cls) {
        try {
            return (MM<Object>) Class.forName(cls.getName() + "_Preference").newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("no MM for " + cls.getName(), e);
        }
    }
}

/*
 * Saves and loads lists of any element type as JSON strings in a named private SharedPreferences
 * file, one string per tag. setDataList serialises with Gson and commits synchronously;
 * getDataList rebuilds an ArrayList of the given class.
 */
package cn.daltetro.sce.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;

import java.util.ArrayList;
import java.util.List;

public class ListDataSave {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public ListDataSave(Context mContext, String preferenceName) {
        preferences = mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public <T> void setDataList(String tag, List<T> datalist) {
        // A null or empty list leaves the stored value unchanged, so the previously saved list is
        // still what getDataList returns.
        if (null == datalist || datalist.size() <= 0)
            return;

        Gson gson = new Gson();
        //转换成json数据，再保存
        String strJson = gson.toJson(datalist);
        editor.remove(tag);
        editor.putString(tag, strJson);
        editor.commit();

    }

    public <T> List<T> getDataList(String tag, Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        String strJson = preferences.getString(tag, null);
        if (null == strJson) {
            return list;
        }
        Gson gson = new Gson();
        // Builds the type ArrayList<clazz> at run time; with a raw list type, Gson would return
        // maps instead of T objects.
        list = gson.fromJson(strJson, $Gson$Types.newParameterizedTypeWithOwner(null, ArrayList.class, clazz));
        return list;

    }

}

/*
 * Owns the one sce.db database, at schema version 1, that every repository in this package shares.
 * getInstance builds the helper lazily and returns the same object afterwards. onCreate creates
 * the device, message and alarm tables once, when the file is first made.
 */
package cn.daltetro.sce.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sce.db";
    private static DatabaseOpenHelper sInstance;

    public static DatabaseOpenHelper getInstance(Context context) {
        if (sInstance == null) {
            // Only the context from the first call is kept; contexts passed later are ignored.
            sInstance = new DatabaseOpenHelper(context, DATABASE_NAME, null, 1);
        }
        return sInstance;
    }

    private DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DeviceRepositoryImpl.getCreateTableSQL());
        db.execSQL(MsgRepositoryImpl.getCreateTableSQL());
        db.execSQL(AlarmMsgRepositoryImpl.getCreateTableSQL());
    }

    /**
     * Empty, so raising the version number in getInstance would run no migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

/*
 * Stores alarm messages in the alarms table of the shared SQLite database from DatabaseOpenHelper
 * and reads them back for one sender. Each row holds the date, the local file path, the State enum
 * as its ordinal and the sender. getAlarms reads columns by position, so the column order in
 * getCreateTableSQL must match its indexes. insert skips any alarm whose date is already stored,
 * while update and delete find rows by local path.
 */
package cn.daltetro.sce.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.daltetro.sce.domain.model.AlarmMsg;
import cn.daltetro.sce.domain.repository.AlarmMsgRepository;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AlarmMsgRepositoryImpl implements AlarmMsgRepository {
    private SQLiteOpenHelper mSQLiteOpenHelper;

    public static final String TABLE_NAME = "alarms";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_PATH = "localPath";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_SENDER = "sender";

    /**
     * Column order fixes the cursor indexes used in getAlarms: id 0, date 1, localPath 2, state 3,
     * sender 4. The locale does not change the %s identifiers.
     */
    public static String getCreateTableSQL() {
        return String.format(Locale.CHINA, "create table %s (" +
                        "id integer primary key autoincrement, %s text, %s text, %s integer, %s text)",
                TABLE_NAME, COLUMN_DATE, COLUMN_PATH, COLUMN_STATE, COLUMN_SENDER);
    }

    public AlarmMsgRepositoryImpl(Context context){
        mSQLiteOpenHelper = DatabaseOpenHelper.getInstance(context);
    }


    @Override
    public void insert(AlarmMsg alarmMsg) {
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // The date acts as the duplicate key: when a row with the same date string exists, the new
        // alarm is not inserted, even if its path or sender differs.
        Cursor cursor = db.query(TABLE_NAME, null,
                String.format(Locale.CHINA, "%s=?", COLUMN_DATE), new String[]{alarmMsg.getDate()}, null, null, null);
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_DATE, alarmMsg.getDate());
            cv.put(COLUMN_PATH, alarmMsg.getLocalPath());
            // State is stored as its ordinal, so reordering the State enum would change how
            // existing rows decode in getAlarms.
            cv.put(COLUMN_STATE, alarmMsg.getState().ordinal());
            cv.put(COLUMN_SENDER, alarmMsg.getSender());
            db.insert(TABLE_NAME, null, cv);
        }
        cursor.close();
    }

    @Override
    public List<AlarmMsg> getAlarms(String sender) {
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null,
                String.format(Locale.CHINA, "%s=?", COLUMN_SENDER), new String[]{sender}, null, null, null);
        // An empty list, not null, is returned when the sender has no rows.
        List<AlarmMsg> alarms = new LinkedList<>();

        Log.e("count2===", cursor.getCount()+"");
        // newest rows first
        if (cursor.moveToLast()) {
            // Reading backwards reverses the cursor order, so rows returned as A, B, C end up in
            // the list as C, B, A.
            do {
                AlarmMsg alarmMsg = new AlarmMsg();
                alarmMsg.setDate(cursor.getString(1));
                alarmMsg.setLocalPath(cursor.getString(2));
                // Maps the stored number back through values(); a number outside the enum's range
                // throws ArrayIndexOutOfBoundsException.
                alarmMsg.setState(AlarmMsg.State.values()[cursor.getInt(3)]);
                alarmMsg.setSender(cursor.getString(4));
                alarms.add(alarmMsg);
            } while (cursor.moveToPrevious());
        }

        cursor.close();
        return alarms;
    }

    @Override
    public void update(AlarmMsg alarmMsg) {
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATE, alarmMsg.getDate());
        cv.put(COLUMN_PATH, alarmMsg.getLocalPath());
        cv.put(COLUMN_STATE, alarmMsg.getState().ordinal());
        cv.put(COLUMN_SENDER, alarmMsg.getSender());
        // Rows are matched by localPath and every column is rewritten from the object, so all rows
        // sharing that path get the same values.
        db.update(TABLE_NAME, cv,
                String.format(Locale.CHINA, "%s=?", COLUMN_PATH), new String[]{alarmMsg.getLocalPath()});
    }

    /**
     * clear all of data
     */
    @Override
    public void deleteAll(){
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // Empties the table but keeps it; because id is autoincrement, new ids continue after the
        // old maximum instead of starting again.
        db.execSQL("delete from "+TABLE_NAME);

    }

    @Override
    public void delete(String path){
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // Deletes every row whose localPath equals path; nothing happens when none matches.
        db.delete(TABLE_NAME,
                String.format(Locale.CHINA, "%s=?", COLUMN_PATH), new String[]{path});
    }
}

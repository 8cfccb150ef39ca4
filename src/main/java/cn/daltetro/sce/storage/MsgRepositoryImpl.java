/*
 * Stores multimedia messages in the messages table of the shared database and lists them for one
 * participant. Each row holds the file path, file type and status as enum ordinals, sender,
 * duration, creation time and receiver. updateStatus and delete find rows by file path.
 * getMessages reads columns by position, so its indexes must stay in step with getCreateTableSQL.
 */
package cn.daltetro.sce.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.daltetro.sce.domain.repository.MsgRepository;
import cn.daltetro.sce.presentation.model.MultiMediaMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MsgRepositoryImpl implements MsgRepository {
    private SQLiteOpenHelper mSQLiteOpenHelper;

    public static final String TABLE_NAME = "messages";
    public static final String COLUMN_FILEPATH = "filePath";
    public static final String COLUMN_FILETYPE = "fileType";
    public static final String COLUMN_SENDER = "msgSender";
    public static final String COLUMN_RECEIVER = "msgReceiver";
    public static final String COLUMN_DURATION = "msgDuration";
    public static final String COLUMN_STATUS = "msgStatus";
    public static final String COLUMN_CREATION_TIME = "msgCreationTime";

    /**
     * Column positions: id 0, filePath 1, fileType 2, msgSender 3, msgDuration 4, msgStatus 5,
     * msgCreationTime 6, msgReceiver 7. The receiver comes last, even though its constant is
     * declared next to the sender's.
     */
    public static String getCreateTableSQL() {
        return String.format("create table %s (" +
                        "id integer primary key autoincrement, %s text, %s integer, %s text, %s integer, %s integer, %s text, %s text)",
                TABLE_NAME, COLUMN_FILEPATH, COLUMN_FILETYPE, COLUMN_SENDER, COLUMN_DURATION, COLUMN_STATUS, COLUMN_CREATION_TIME, COLUMN_RECEIVER);
    }

    public MsgRepositoryImpl(Context context){
        mSQLiteOpenHelper = DatabaseOpenHelper.getInstance(context);
    }


    @Override
    public void insert(MultiMediaMsg multiMediaMsg) {
       SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FILEPATH, multiMediaMsg.getMsgFilePath());
        // Enums are stored as ordinals, so reordering FileType or Status would change how stored
        // rows decode.
        cv.put(COLUMN_FILETYPE, multiMediaMsg.getMsgFileType().ordinal());
        cv.put(COLUMN_SENDER, multiMediaMsg.getMsgSender());
        cv.put(COLUMN_DURATION, multiMediaMsg.getMsgDuration());
        cv.put(COLUMN_STATUS, multiMediaMsg.getMsgStatus().ordinal());
        cv.put(COLUMN_CREATION_TIME, multiMediaMsg.getMsgCreationTime());
        cv.put(COLUMN_RECEIVER, multiMediaMsg.getMsgReceiver());

        // No duplicate check is made: inserting the same file path twice gives two rows, and later
        // updateStatus and delete calls affect both.
        db.insert(TABLE_NAME, null, cv);
    }

    @Override
    public void updateStatus(String msgPath, MultiMediaMsg.Status status) {
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Only the status column changes, and every row with this file path gets the new value.
        cv.put(COLUMN_STATUS, status.ordinal());
        db.update(TABLE_NAME, cv,
                String.format(Locale.CHINA, "%s=?", COLUMN_FILEPATH), new String[]{msgPath});
    }

    @Override
    public List<MultiMediaMsg> getMessages(String ids) {
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        // Matches both directions: ids "42" returns messages whose sender is 42 and messages whose
        // receiver is 42. With no ORDER BY, rows come in whatever order SQLite returns them.
        Cursor cursor = db.query(TABLE_NAME, null,
                String.format(Locale.CHINA, "%s=? or %s=?", COLUMN_SENDER, COLUMN_RECEIVER), new String[]{ids, ids}, null, null, null);
        // An empty list is returned when nothing matches.
        List<MultiMediaMsg> msgs = new ArrayList<>();
        while (cursor.moveToNext()) {
                MultiMediaMsg msg = new MultiMediaMsg();
                    msg.setMsgFilePath(cursor.getString(1));
                    // values()[n] throws ArrayIndexOutOfBoundsException when a stored number lies
                    // outside the enum.
                    msg.setMsgFileType(MultiMediaMsg.FileType.values()[cursor.getInt(2)]);
                    msg.setMsgSender(cursor.getString(3));
                    msg.setMsgDuration(cursor.getInt(4));
                    msg.setMsgStatus(MultiMediaMsg.Status.values()[cursor.getInt(5)]);
                    msg.setMsgCreationTime(cursor.getString(6));
                    msg.setMsgReceiver(cursor.getString(7));
                    msgs.add(msg);
        }
        cursor.close();
        return msgs;
    }

    @Override
    public void delete(String path){
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // Removes every row with this file path; nothing happens when none matches.
        db.delete(TABLE_NAME,
                String.format(Locale.CHINA, "%s=?", COLUMN_FILEPATH), new String[]{path});
    }

}

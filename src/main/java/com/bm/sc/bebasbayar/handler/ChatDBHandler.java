/*
 * Opens and manages the app's local SQLite store for chat messages, one table whose schema is
 * defined in the nested ChatEntry interface. The database version is the installed app's
 * versionCode, so whenever that number changes in either direction the table is dropped and
 * recreated empty.
 */
package com.bm.sc.bebasbayar.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class ChatDBHandler extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "BBMAXIPAY".replace(" ", "") + "Chat.db";

    /**
     * Each call builds a new helper rather than reusing one. If the package lookup throws
     * NameNotFoundException, the version stays at 1.
     */
    public static ChatDBHandler getInstance(Context context){
        int ver = 1;
        
        try{
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ver = pi.versionCode;
        }
        catch(PackageManager.NameNotFoundException e){}

        return new ChatDBHandler(context, ver);
    }
    
    private ChatDBHandler(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ChatEntry.SQL_CREATE_SCRIPT);
    }
    
    /**
     * Any version change discards every stored chat row: the old table is dropped and onCreate
     * recreates it with the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(ChatEntry.SQL_DROP_SCRIPT);
        onCreate(db);
    }
    
    /**
     * A lower versionCode, such as after reinstalling an older build, is handled like an upgrade
     * instead of the platform's default downgrade behaviour, which throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns the number of rows in the Chat table. Opening the readable database here triggers
     * onCreate or onUpgrade if they are still pending.
     */
    public long countChat(){
        SQLiteDatabase db = this.getReadableDatabase();

        return DatabaseUtils.queryNumEntries(db, ChatDBHandler.ChatEntry.TABLE_NAME);
    }

    public interface ChatEntry extends BaseColumns {
        String TABLE_NAME = "Chat";
        String COLUMN_IDS = "ids";
        String COLUMN_ID = "id";
        String COLUMN_ROOT = "rootId";
        String COLUMN_ATTACHMENT = "attachment";
        String COLUMN_SUBJECT = "subject";
        String COLUMN_CONTENT = "content";
        String COLUMN_READ = "read";
        String COLUMN_TYPE = "type";
        String COLUMN_CREATED = "created";
        String COLUMN_FROM = "from";
        String COLUMN_TO = "to";
        String COLUMN_SENDING_STATUS = "sendingStatus";
    
        /**
         * Values stored in the sendingStatus column.
         */
        int SS_SENT = 1;
        int SS_WAITING = 2;
        int SS_PROCESSING = 3;
    
        /**
         * The _id column comes from BaseColumns. The "from" and "to" column names are wrapped in
         * double quotes because FROM and TO are SQL keywords, so any query that names these
         * columns must quote them the same way.
         */
        String SQL_CREATE_SCRIPT = "CREATE TABLE IF NOT EXISTS " +TABLE_NAME+" (" + _ID + " INTEGER PRIMARY KEY," +
                COLUMN_IDS + " INTEGER," + COLUMN_ID + " INTEGER," + COLUMN_ROOT + " INTEGER," +
                COLUMN_ATTACHMENT + " TEXT," + COLUMN_SUBJECT + " TEXT," + COLUMN_CONTENT + " TEXT," +
                COLUMN_READ + " TEXT," + COLUMN_TYPE + " TEXT," + COLUMN_CREATED + " TEXT," +
                "\"" + COLUMN_FROM + "\" TEXT," + "\"" + COLUMN_TO + "\" TEXT,"+COLUMN_SENDING_STATUS+" INTEGER"+
                " )";
        String SQL_DROP_SCRIPT = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }
}

// Stand-in for Aria 3.x (not served): base of the records kept in SQLite across app restarts.
package com.arialyy.aria.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbEntity {
    private static SQLiteOpenHelper helper;

    /** Opens the store in the app's own database; called again when the app is a new one. */
    protected static synchronized void openStore(Context context) {
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context, "aria.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only a DownloadEntity table is ever created, so deleteData on any other class
                // fails with an SQLiteException for the missing table, whereas Aria makes a table
                // for each stored entity class.
                db.execSQL("CREATE TABLE DownloadEntity (url TEXT, downloadPath TEXT, fileSize INTEGER,"
                        + " currentProgress INTEGER, state INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    protected static synchronized SQLiteDatabase db() {
        if (helper == null) {
            throw new IllegalStateException("Aria has not been handed a Context yet");
        }
        return helper.getWritableDatabase();
    }

    /** Deletes the records of the class's table that the where clause matches. */
    public static void deleteData(Class<? extends DbEntity> clazz, String where, String... values) {
        db().delete(clazz.getSimpleName(), where, values);
    }
}

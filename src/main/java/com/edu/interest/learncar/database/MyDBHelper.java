/*
 * Defines the learn_car SQLite database at schema version 1 and creates it through the
 * SQLiteOpenHelper callbacks the first time a readable or writable database is requested. onCreate
 * builds four tables with the same columns: an autoincrement _id plus text fields for the external
 * id, question, correct and user answers, four options, explanation, url and type. ExamDB works on
 * exam_table through this helper.
 */
package com.edu.interest.learncar.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
     * framework call onUpgrade on existing installs instead of onCreate.
     */
    private static final int DB_VERSION = 1;
    private static final String TAG = "DatabaseHelper";
    private static final String DB_NAME = "learn_car";
    // 表结构定义
    private static final String CREATE_TABLE = "CREATE TABLE train_table("+
            "_id integer primary key autoincrement,"+
            "extId text,question text,answer text,myAnswer text,item1 text,item2 text,item3 text,item4 text,explains text,url text,type text"+
            ");";

    private static final String COLLECT_CREATE_TABLE = "CREATE TABLE train_collection_table("+
            "_id integer primary key autoincrement,"+
            "extId text,question text,answer text,myAnswer text,item1 text,item2 text,item3 text,item4 text,explains text,url text,type text"+
            ");";

    private static final String ERROR_CREATE_TABLE = "CREATE TABLE train_error_table("+
            "_id integer primary key autoincrement,"+
            "extId text,question text,answer text,myAnswer text,item1 text,item2 text,item3 text,item4 text,explains text,url text,type text"+
            ");";

    private static final String EXAM_CREATE_TABLE = "CREATE TABLE exam_table("+
            "_id integer primary key autoincrement,"+
            "extId text,question text,answer text,myAnswer text,item1 text,item2 text,item3 text,item4 text,explains text,url text,type text"+
            ");";

    public MyDBHelper(Context context) {
        super(context,DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建表
        try {
            // The statements run in order, so if one fails the remaining tables are not created
            // and the caught exception is dropped without a trace.
            db.execSQL(CREATE_TABLE);
            db.execSQL(COLLECT_CREATE_TABLE);
            db.execSQL(ERROR_CREATE_TABLE);
            db.execSQL(EXAM_CREATE_TABLE);
        }
        catch (SQLException ex){
        }
    }

    /**
     * Left empty, so a higher DB_VERSION would mark the file as upgraded without changing any
     * table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

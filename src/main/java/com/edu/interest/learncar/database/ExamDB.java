/*
 * Stores exam questions and the user's answers in the exam_table of the database opened by
 * MyDBHelper. The type column splits rows into separate question sets, and most reads and writes
 * filter on it. Each method opens its own connection from the shared helper, runs one operation
 * and closes the connection in a finally block, so no connection outlives a call. Exceptions are
 * printed and swallowed, and the caller only sees a default result: false, an empty list, null or
 * zero. An empty myAnswer marks an unanswered question; reset writes it and the error queries rely
 * on it.
 */
package com.edu.interest.learncar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.edu.interest.learncar.bean.TrainItem;

import java.util.ArrayList;
import java.util.List;

public class ExamDB {
    /**
     * Shared helper that creates the schema on first use; each call asks it for a fresh readable
     * or writable database.
     */
    private MyDBHelper dbHelper;
    /**
     * Must match the table created by MyDBHelper's EXAM_CREATE_TABLE statement, whose column names
     * the ContentValues keys below follow.
     */
    private static String TABLE_NAME = "exam_table";

    public ExamDB(Context context) {
        dbHelper = new MyDBHelper(context);
    }

    /**
     * Adds the item as a new row and keeps its myAnswer; the schema has no unique constraint, so a
     * second row with the same extId and type can be added.
     */
    public boolean insert(TrainItem item) {
        SQLiteDatabase db = null;
        boolean isSuccess = false;


        ContentValues values = new ContentValues();
        values.put("extId", item.getId());
        values.put("question", item.getQuestion());
        values.put("answer", item.getAnswer());
        values.put("myAnswer", item.getMyAnswer());
        values.put("item1", item.getItem1());
        values.put("item2", item.getItem2());
        values.put("item3", item.getItem3());
        values.put("item4", item.getItem4());
        values.put("explains", item.getExplains());
        values.put("url", item.getUrl());
        values.put("type", item.getType());

        try {
            db = dbHelper.getWritableDatabase();
            long result = db.insert(TABLE_NAME, null, values);
            // SQLiteDatabase.insert returns the new row id, or -1 on failure without throwing, so
            // a non-negative value means the row was written.
            if (result >= 0) {
                isSuccess = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return isSuccess;
    }

    /**
     * Replaces a whole question set: it deletes every row whose type equals the argument, then
     * inserts each list item with myAnswer cleared so all of them count as unanswered. Each row is
     * stored under the item's own type, not under the argument, so the delete does not remove
     * earlier rows of another type.
     */
    public boolean reset(List<TrainItem> list, String type) {
        SQLiteDatabase db = null;
        boolean isSuccess = false;

        try {
            db = dbHelper.getWritableDatabase();

            // Runs before the inserts so the set keeps neither old rows nor old answers; with an
            // empty list the set ends up empty.
            db.delete(TABLE_NAME, "type=?", new String[]{type});

            for (TrainItem item : list) {
                ContentValues values = new ContentValues();
                values.put("extId", item.getId());
                values.put("question", item.getQuestion());
                values.put("answer", item.getAnswer());
                values.put("myAnswer", "");
                values.put("item1", item.getItem1());
                values.put("item2", item.getItem2());
                values.put("item3", item.getItem3());
                values.put("item4", item.getItem4());
                values.put("explains", item.getExplains());
                values.put("url", item.getUrl());
                values.put("type", item.getType());
                // The return value is not checked and no transaction wraps the loop, so a row that
                // fails without throwing is skipped and the method still returns true. An
                // exception part-way leaves the delete and the earlier inserts in place.
                db.insert(TABLE_NAME, null, values);
            }

            isSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return isSuccess;
    }

    /**
     * Overwrites every stored field of the row that matches the item's id and type; extId is only
     * used to find the row and is never rewritten.
     */
    public boolean update(TrainItem item) {
        SQLiteDatabase db = null;
        boolean isSuccess = false;


        ContentValues values = new ContentValues();
        values.put("question", item.getQuestion());
        values.put("answer", item.getAnswer());
        values.put("myAnswer", item.getMyAnswer());
        values.put("item1", item.getItem1());
        values.put("item2", item.getItem2());
        values.put("item3", item.getItem3());
        values.put("item4", item.getItem4());
        values.put("explains", item.getExplains());
        values.put("url", item.getUrl());
        values.put("type", item.getType());

        try {
            db = dbHelper.getWritableDatabase();
            // update returns the number of changed rows, so zero, meaning no row matched, still
            // passes the check and yields true.
            long result = db.update(TABLE_NAME, values, "extId=? and type=?", new String[]{item.getId(), item.getType()});
            if (result >= 0) {
                isSuccess = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return isSuccess;
    }

    /**
     * Reads every row of one set in whatever order SQLite returns them, since no ORDER BY is
     * given; an empty list means either no rows or a failure.
     */
    public ArrayList<TrainItem> queryAll(String type) {
        SQLiteDatabase db = null;
        ArrayList<TrainItem> list = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            String columns[] = {"*"};
            Cursor cursor = db.query(TABLE_NAME, columns, "type=?", new String[]{type}, null, null, null);
            while (cursor.moveToNext()) {
                TrainItem item = new TrainItem();
                item.setId(cursor.getString(cursor.getColumnIndex("extId")));
                item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
                item.setMyAnswer(cursor.getString(cursor.getColumnIndex("myAnswer")));
                item.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
                item.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
                item.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
                item.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
                item.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                list.add(item);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }

        return list;
    }

    /**
     * Returns the wrongly answered questions of a set: rows with a non-empty myAnswer that differs
     * from answer. In SQL a NULL in either column makes the comparison not true, so such rows are
     * left out.
     */
    public ArrayList<TrainItem> queryAllError(String type) {
        SQLiteDatabase db = null;
        ArrayList<TrainItem> list = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            String columns[] = {"*"};
            Cursor cursor = db.query(TABLE_NAME, columns, "answer<>myAnswer and myAnswer<>'' and type=?", new String[]{type}, null, null, null);
            while (cursor.moveToNext()) {
                TrainItem item = new TrainItem();
                item.setId(cursor.getString(cursor.getColumnIndex("extId")));
                item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
                // The stored wrong answer is blanked only on the returned items, so they come back
                // as unanswered while the database row keeps it.
                item.setMyAnswer("");
                item.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
                item.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
                item.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
                item.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
                item.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                list.add(item);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }

        return list;
    }

    /**
     * Finds one question by id within a set; returns null when nothing matches or the query fails.
     */
    public TrainItem queryById(String extId, String type) {
        SQLiteDatabase db = null;

        TrainItem item = null;
        try {
            db = dbHelper.getReadableDatabase();
            String columns[] = {"*"};
            // All matching rows share the same extId, so the sort does not choose among
            // duplicates; moveToFirst simply takes the first row SQLite returns.
            Cursor cursor = db.query(TABLE_NAME, columns, "extId=? and type=?", new String[]{extId, type}, null, null, "extId asc");
            if (cursor.moveToFirst()) {
                item = new TrainItem();
                item.setId(cursor.getString(cursor.getColumnIndex("extId")));
                item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
                item.setMyAnswer(cursor.getString(cursor.getColumnIndex("myAnswer")));
                item.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
                item.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
                item.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
                item.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
                item.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return item;
    }

    /**
     * Counts rows in the set whose myAnswer equals answer. count(*) always yields one row, so
     * moveToFirst succeeds and an empty match comes back as 0.
     */
    public int queryRightCount(String type) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = dbHelper.getReadableDatabase();
            String columns[] = {"count(*)"};
            Cursor cursor = db.query(TABLE_NAME, columns, "answer=myAnswer and type=?", new String[]{type}, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return count;
    }

    /**
     * Uses the same condition as queryAllError, so for the same type it equals the size of that
     * list. Rows with an empty myAnswer count as neither right nor wrong.
     */
    public int queryErrorCount(String type) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = dbHelper.getReadableDatabase();
            String columns[] = {"count(*)"};
            Cursor cursor = db.query(TABLE_NAME, columns, "answer<>myAnswer and myAnswer<>'' and type=?", new String[]{type}, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return count;
    }

    /**
     * Deletes every row of every type, since a null where clause matches all rows. Returns true
     * whenever no exception is thrown, however many rows were removed.
     */
    public boolean clear() {
        SQLiteDatabase db = null;
        boolean isSuccess = false;

        try {
            db = dbHelper.getWritableDatabase();
            long result = db.delete(TABLE_NAME, null, null);
            isSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) db.close();
        }

        return isSuccess;
    }
}

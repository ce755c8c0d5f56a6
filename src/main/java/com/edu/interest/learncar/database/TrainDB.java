/*
 * Stores question items (question text, correct answer, four options, explanation, url, type and
 * the user's own answer) as rows of one SQLite table reached through MyDBHelper. Rows are found by
 * the pair extId and type, since update and queryById both filter on those two columns. Each
 * method opens its own database from the helper and closes it in finally, so no connection is kept
 * between calls. Any exception is printed and the method returns its starting value: false, an
 * empty or partial list, null or 0. Reads rebuild a TrainItem per row, and the exam, random and
 * undone reads reset myAnswer to "" so the caller gets a fresh attempt.
 */
package com.edu.interest.learncar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.edu.interest.learncar.bean.TrainItem;

import java.util.ArrayList;
import java.util.Random;

public class TrainDB
{
    /**
     * Name of the one table that every query, insert, update and delete in this class targets.
     */
    private static String TABLE_NAME = "train_table";
    /**
     * Source of the connections each method opens and closes; it is built once per TrainDB, and
     * the rest of the class only calls it, never reassigns it.
     */
    private MyDBHelper dbHelper;

    /**
     * The context is only handed on to MyDBHelper; no database is opened until a method runs.
     */
    public TrainDB(Context context)
    {
        dbHelper = new MyDBHelper(context);
    }

    /**
     * Writes every field of the item as a new row, storing its id under the column extId, and
     * returns whether the insert worked.
     */
    public boolean insert(TrainItem item)
    {
        SQLiteDatabase db = null;
        boolean isSuc = false;
        ContentValues cv = new ContentValues();
        cv.put("extId", item.getId());
        cv.put("question", item.getQuestion());
        cv.put("answer", item.getAnswer());
        cv.put("myAnswer", item.getMyAnswer());
        cv.put("item1", item.getItem1());
        cv.put("item2", item.getItem2());
        cv.put("item3", item.getItem3());
        cv.put("item4", item.getItem4());
        cv.put("explains", item.getExplains());
        cv.put("url", item.getUrl());
        cv.put("type", item.getType());
        try
        {
            db = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so the
            // test for >= 0 turns that into a boolean.
            isSuc = (db.insert(TABLE_NAME, null, cv) >= 0) ? true : false;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return isSuc;
    }

    /**
     * Overwrites every stored field except extId on the row that matches both the item's id and
     * its type, which is how a user's answer gets saved back as myAnswer.
     */
    public boolean update(TrainItem item)
    {
        SQLiteDatabase db = null;
        boolean isSuc = false;
        ContentValues cv = new ContentValues();
        cv.put("question", item.getQuestion());
        cv.put("answer", item.getAnswer());
        cv.put("myAnswer", item.getMyAnswer());
        cv.put("item1", item.getItem1());
        cv.put("item2", item.getItem2());
        cv.put("item3", item.getItem3());
        cv.put("item4", item.getItem4());
        cv.put("explains", item.getExplains());
        cv.put("url", item.getUrl());
        cv.put("type", item.getType());
        try
        {
            db = dbHelper.getWritableDatabase();
            // extId is left out of the values and used only in the where clause, so the key of the
            // matched row never changes.
            isSuc = (db.update(TABLE_NAME, cv, "extId=? and type=?", new String[]{item.getId(), item.getType()}) >= 0) ? true : false;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return isSuc;
    }

    /**
     * Picks up to itemCount random rows of one type without repeats, with their stored answers
     * cleared.
     */
    public ArrayList<TrainItem> queryExam(String type, int itemCount)
    {
        SQLiteDatabase db = null;
        ArrayList<TrainItem> itemsFull = new ArrayList<>();
        ArrayList<TrainItem> itemsExam = new ArrayList<>();
        TrainItem item = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "type=?", new String[]{type}, null, null, null);
            while (cursor.moveToNext())
            {
                item = new TrainItem();
                item.setId(cursor.getString(cursor.getColumnIndex("extId")));
                item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
                // The stored answer is dropped so each exam item starts unanswered, whatever was
                // saved before.
                item.setMyAnswer("");
                item.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
                item.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
                item.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
                item.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
                item.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                itemsFull.add(item);
            }
            cursor.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        Random r = new Random();
        // The draw stops when the rows run out, so with fewer rows of this type than itemCount (or
        // none, if the query failed) the exam gets every row there is.
        for (int i = 0; i < itemCount && !itemsFull.isEmpty(); i++)
        {
            // Taking a row out of itemsFull once it is drawn means no row can appear twice; with 5
            // rows and itemCount 3 the draws use nextInt(5), nextInt(4) and nextInt(3).
            itemsExam.add(itemsFull.remove(r.nextInt(itemsFull.size())));
        }
        return itemsExam;
    }


    /**
     * Returns all rows of one type in the order the query yields them, keeping the saved myAnswer
     * so progress can be shown.
     */
    public ArrayList<TrainItem> queryAll(String type)
    {
        SQLiteDatabase db = null;
        ArrayList<TrainItem> items = new ArrayList<>();
        TrainItem item = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "type=?", new String[]{type}, null, null, null);
            while (cursor.moveToNext())
            {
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
                items.add(item);
            }
            cursor.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return items;
    }

    /**
     * Returns all rows of one type in random order, with myAnswer cleared as in queryExam.
     */
    public ArrayList<TrainItem> queryAllRandom(String type)
    {
        SQLiteDatabase db = null;
        ArrayList<TrainItem> items = new ArrayList<>();
        TrainItem item = null;
        Random r = new Random();
        try
        {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "type=?", new String[]{type}, null, null, null);
            while (cursor.moveToNext())
            {
                item = new TrainItem();
                item.setId(cursor.getString(cursor.getColumnIndex("extId")));
                item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
                item.setMyAnswer("");
                item.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
                item.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
                item.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
                item.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
                item.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                // Putting each new row at a random index between 0 and the current size shuffles
                // the list as it is built; the third row, for example, lands at index 0, 1 or 2,
                // each with chance one in three.
                items.add(r.nextInt(items.size() + 1), item);
            }
            cursor.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return items;
    }

    /**
     * Returns the rows of one type the user has not answered yet, in query order.
     */
    public ArrayList<TrainItem> queryAllUndo(String type)
    {
        SQLiteDatabase db = null;
        ArrayList<TrainItem> items = new ArrayList<>();
        TrainItem item = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            // Only a myAnswer equal to the empty string matches here; by SQL rules a row whose
            // myAnswer is NULL fails this test and is not returned.
            Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "myAnswer='' and type=?", new String[]{type}, null, null, null);
            while (cursor.moveToNext())
            {
                item = new TrainItem();
                item.setId(cursor.getString(cursor.getColumnIndex("extId")));
                item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
                item.setMyAnswer("");
                item.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
                item.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
                item.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
                item.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
                item.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                items.add(item);
            }
            cursor.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return items;
    }

    /**
     * Looks up a single row by extId and type, keeping its saved answer, and returns null when no
     * row matches or the query throws.
     */
    public TrainItem queryById(String id, String type)
    {
        SQLiteDatabase db = null;
        TrainItem item = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, "extId=? and type=?", new String[]{id, type}, null, null, "extId asc");
            // With the rows sorted by extId, moveToFirst takes the first match, so only one item
            // is built even if several rows share the key.
            if (cursor.moveToFirst())
            {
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

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return item;
    }

    /**
     * Counts rows of one type whose saved answer equals the correct answer; the query yields one
     * row holding the count.
     */
    public int queryRightCount(String type)
    {
        SQLiteDatabase db = null;
        int rightCount = 0;
        try
        {
            db = dbHelper.getReadableDatabase();
            // The comparison is between two columns of the same row, so no argument is bound for
            // it; only type is passed in.
            Cursor cursor = db.query(TABLE_NAME, new String[]{"count(*)"}, "answer=myAnswer and type=?", new String[]{type}, null, null, null);
            if (cursor.moveToFirst())
            {
                rightCount = cursor.getInt(0);
            }
            cursor.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return rightCount;
    }

    /**
     * Counts rows of one type that have an answer saved and that answer differs from the correct
     * one.
     */
    public int queryErrorCount(String type)
    {
        SQLiteDatabase db = null;
        int errorCount = 0;
        try
        {
            db = dbHelper.getReadableDatabase();
            // The myAnswer<>'' test keeps unanswered rows out of the error count, so they count as
            // neither right nor wrong; rows with a NULL myAnswer also drop out, as any comparison
            // with NULL is not true.
            Cursor cursor = db.query(TABLE_NAME, new String[]{"count(*)"}, "answer<>myAnswer and myAnswer<>'' and type=?", new String[]{type}, null, null, null);
            if (cursor.moveToFirst())
            {
                errorCount = cursor.getInt(0);
            }
            cursor.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return errorCount;
    }

    /**
     * Deletes every row of the table, for all types, and returns true unless an exception was
     * thrown.
     */
    public boolean clear()
    {
        SQLiteDatabase db = null;
        boolean isSuc = false;
        try
        {
            db = dbHelper.getWritableDatabase();
            // A null where clause tells delete to remove all rows; the returned row count is not
            // used to decide success.
            long result = db.delete(TABLE_NAME, null, null);
            isSuc = true;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
                db.close();
        }
        return isSuc;
    }
}

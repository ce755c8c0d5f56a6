/*
 * Stores favourited practice questions in the train_collection_table SQLite table and reads them
 * back as TrainItem objects. Every method asks the helper for a database, runs one insert, query
 * or delete, and closes the database in finally, so no connection is held between calls and they
 * can come in any order. Rows are matched by the item's id, stored in the extId column, together
 * with its type. Failures are printed and turned into false, null or an empty list instead of
 * being thrown.
 */
package com.edu.interest.learncar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.edu.interest.learncar.bean.TrainItem;

import java.util.ArrayList;

public class CollectionDB {
	
	/**
	 * Built once per instance from the constructor's context; each method opens a fresh database
	 * from it.
	 */
	private MyDBHelper dbHelper;
	private static String TABLE_NAME = "train_collection_table";
	public CollectionDB(Context ctx){
		dbHelper = new MyDBHelper(ctx);
	}
	/**
	 * 保存收藏记录
	 * @param item
	 * @return 
	 */
	public boolean insert(TrainItem item){
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		// Ten columns are written; the user's own answer is not among them, so a collected item
		// does not keep it.
		values.put("extId", item.getId());
		values.put("question", item.getQuestion());
		values.put("answer", item.getAnswer());
		values.put("item1", item.getItem1());
		values.put("item2", item.getItem2());
		values.put("item3", item.getItem3());
		values.put("item4", item.getItem4());
		values.put("explains", item.getExplains());
		values.put("url", item.getUrl());
		values.put("type", item.getType());
		boolean flag;
		try {
			db = dbHelper.getWritableDatabase();
			long id = db.insert(TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns -1 on error, so any non-negative row id counts as
			// success.
			flag = (id >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if(db != null){
				db.close();
			}
		}
		return flag;
	}
	/**
	 * 获取某类型下收藏记录
	 * @param type
	 * @return
	 */
	public ArrayList<TrainItem> queryAll(String type){
		SQLiteDatabase db = null;
		ArrayList<TrainItem> items = new ArrayList<TrainItem>();
		try {
			db = dbHelper.getReadableDatabase();
	        // Selecting * with type bound as a parameter returns every stored row of that type, in
	        // whatever order the query yields, as there is no ORDER BY.
	        Cursor cursor = db.query(TABLE_NAME, 
	        		   new String[] {"*"}, 
	                   "type=?", 
	                   new String[]{type}, 
	                   null, null, null);
	        while(cursor.moveToNext()){
	        	TrainItem item = new TrainItem();
	        	item.setId(cursor.getString(cursor.getColumnIndex("extId")));
	        	item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
	        	// myAnswer is reset to an empty string for every item, since insert never writes
	        	// one for this table.
	        	item.setMyAnswer("");
	        	item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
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
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(db != null){
				db.close();
			}
		}
		// Empty when nothing matches or the database cannot be opened; if an exception hits
		// mid-loop, the rows read before it are returned.
		return items;
	}
	/**
	 * 按id和类型查询收藏记录，没有时返回null
	 * @param id
	 * @param type
	 * @return
	 */
	public TrainItem queryById(String id, String type){
		SQLiteDatabase db = null;
		TrainItem item = null;
		try {
			db = dbHelper.getReadableDatabase();
	        Cursor cursor = db.query(TABLE_NAME, 
	        		   new String[] {"*"}, 
	                   "extId=? and type=?", 
	                   new String[]{id,type}, 
	                   null, null, null);
	        // Only the first matching row is read; if several rows share extId and type, the rest
	        // are ignored. myAnswer is not set here, unlike in queryAll.
	        if(cursor.moveToFirst()){
		        item = new TrainItem();
	        	item.setId(cursor.getString(cursor.getColumnIndex("extId")));
	        	item.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
	        	item.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
	        	item.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
	        	item.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
	        	item.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
	        	item.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
	        	item.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
	        	item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
	        	item.setType(cursor.getString(cursor.getColumnIndex("type")));
	        }
	        cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(db != null){
				db.close();
			}
		}
		return item;
	}
	
	/**
	 * Removes every row whose extId and type both match the arguments.
	 */
	public boolean deleteById(String id,String type){
		SQLiteDatabase db = null;
		boolean flag;
		try {
			db = dbHelper.getWritableDatabase();
			long deleteRows = db.delete(TABLE_NAME,"extId=? and type=?", new String[]{id,type});
			// True whenever the delete ran without item, even if no row matched.
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if(db != null){
				db.close();
			}
		}
		return flag;
	}
	
	public boolean clear(){
		SQLiteDatabase db = null;
		boolean flag;
		try {
			db = dbHelper.getWritableDatabase();
			// A null where clause deletes all rows of every type; the result is true even when the
			// table was already empty.
			long deleteRows = db.delete(TABLE_NAME,null,null);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if(db != null){
				db.close();
			}
		}
		return flag;
	}

}

/*
 * Keeps wrongly answered practice questions in train_error_table, including the answer the user
 * gave, and returns them as TrainItem objects. Each method opens a database from the helper, runs
 * a single insert, query or delete and closes it in finally, so calls need no order and share no
 * open connection. Records are keyed by extId plus type. Errors are printed and mapped to false,
 * null or an empty list.
 */
package com.edu.interest.learncar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.edu.interest.learncar.bean.TrainItem;

import java.util.ArrayList;

public class ErrorDB {
	
	private MyDBHelper dbHelper;
	private static String TABLE_NAME = "train_error_table";
	public ErrorDB(Context ctx){
		dbHelper = new MyDBHelper(ctx);
	}
	/**
	 * 保存错题记录
	 * @param item
	 * @return 
	 */
	public boolean insert(TrainItem item){
		SQLiteDatabase db = null;
		ContentValues values = new ContentValues();
		values.put("extId", item.getId());
		values.put("question", item.getQuestion());
		values.put("answer", item.getAnswer());
		// Unlike the collection table, the user's answer is stored here, making eleven columns in
		// all.
		values.put("myAnswer", item.getMyAnswer());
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
			// A row id of -1 marks a failed insert, so the flag is true only for a real row id; a
			// thrown exception also gives false.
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
	 * 获取某类型下错题记录
	 * @param type
	 * @return
	 */
	public ArrayList<TrainItem> queryAll(String type){
		SQLiteDatabase db = null;
		ArrayList<TrainItem> items = new ArrayList<TrainItem>();
		try {
			db = dbHelper.getReadableDatabase();
	        // type is bound as a selection argument, so any string, quotes included, is matched
	        // literally.
	        Cursor cursor = db.query(TABLE_NAME, 
	        		   new String[] {"*"}, 
	                   "type=?", 
	                   new String[]{type}, 
	                   null, null, null);
	        while(cursor.moveToNext()){
	        	TrainItem error = new TrainItem();
	        	error.setId(cursor.getString(cursor.getColumnIndex("extId")));
	        	error.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
	        	error.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
	        	// The stored myAnswer is not read here; every listed item gets an empty string,
	        	// while queryById returns the saved value.
	        	error.setMyAnswer("");
	        	error.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
	        	error.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
	        	error.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
	        	error.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
	        	error.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
	        	error.setUrl(cursor.getString(cursor.getColumnIndex("url")));
	        	error.setType(cursor.getString(cursor.getColumnIndex("type")));
	        	items.add(error);
	        }
	        cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(db != null){
				db.close();
			}
		}
		// Empty for no matches or an early failure, partly filled if a failure comes after some
		// rows were read.
		return items;
	}
	/**
	 * 按id和类型查询错题记录，没有时返回null
	 * @param id
	 * @param type
	 * @return
	 */
	public TrainItem queryById(String id, String type){
		SQLiteDatabase db = null;
		TrainItem error = null;
		try {
			db = dbHelper.getReadableDatabase();
	        Cursor cursor = db.query(TABLE_NAME, 
	        		   new String[] {"*"}, 
	                   "extId=? and type=?", 
	                   new String[]{id,type}, 
	                   null, null, null);
	        // moveToFirst is false for an empty result, leaving error null; with several matches
	        // only the first row is used.
	        if(cursor.moveToFirst()){
		        error = new TrainItem();
	        	error.setId(cursor.getString(cursor.getColumnIndex("extId")));
	        	error.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
	        	error.setAnswer(cursor.getString(cursor.getColumnIndex("answer")));
	        	// Only this lookup restores the answer the user chose, so callers that need it
	        	// must fetch the row by id and type.
	        	error.setMyAnswer(cursor.getString(cursor.getColumnIndex("myAnswer")));
	        	error.setItem1(cursor.getString(cursor.getColumnIndex("item1")));
	        	error.setItem2(cursor.getString(cursor.getColumnIndex("item2")));
	        	error.setItem3(cursor.getString(cursor.getColumnIndex("item3")));
	        	error.setItem4(cursor.getString(cursor.getColumnIndex("item4")));
	        	error.setExplains(cursor.getString(cursor.getColumnIndex("explains")));
	        	error.setUrl(cursor.getString(cursor.getColumnIndex("url")));
	        	error.setType(cursor.getString(cursor.getColumnIndex("type")));
	        }
	        cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(db != null){
				db.close();
			}
		}
		return error;
	}
	
	public boolean deleteById(String id,String type){
		SQLiteDatabase db = null;
		boolean flag;
		try {
			db = dbHelper.getWritableDatabase();
			long deleteRows = db.delete(TABLE_NAME,"extId=? and type=?", new String[]{id,type});
			// True once the delete runs, whether it removed zero, one or several rows matching
			// extId and type; false only when an exception is caught.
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
			// Passing null for the where clause and its arguments empties the whole table across
			// all types.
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

/*
 * Runs SQL against one shared local database and turns query rows into maps from column name to
 * string. Every public method goes through open, which keeps a single helper per application
 * context, so all callers share it. Each cursor is closed in a finally block after its rows are
 * copied.
 */
package com.jalribex.fma.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描 述：本地数据库访问（查询结果为 列名->字符串 的Map，NULL读作空串）
 */
public class SqlUtils {

	private static SQLiteHelper helper = null;
	private static Context helperContext = null;

	// 打开本地数据库（每个应用只打开一次）
	private static synchronized SQLiteDatabase open(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null)
			appContext = context;
		// A new helper is made on first use or when a different application context arrives, and
		// the old one is closed first.
		if (helper == null || helperContext != appContext) {
			if (helper != null)
				helper.close();
			helper = new SQLiteHelper(appContext, Const.LOCAL_DB_FILE, null, Const.LOCAL_DB_VERSION);
			helperContext = appContext;
		}
		return helper.getWritableDatabase();
	}

	private static Map<String, String> toMap(Cursor cursor) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String value = cursor.getString(i);
			// NULL columns become empty strings, and when two columns share a name the later one
			// overwrites the earlier.
			map.put(cursor.getColumnName(i), value == null ? "" : value);
		}
		return map;
	}

	/**
	 * 第一行，没有数据返回null
	 */
	public static Map<String, String> get(Context context, String sql, String[] args) {
		Map<String, String> map = null;
		Cursor cursor = open(context).rawQuery(sql, args);
		try {
			if (cursor.moveToFirst())
				map = toMap(cursor);
		} finally {
			cursor.close();
		}
		return map;
	}

	/**
	 * 所有行，没有数据返回空列表
	 */
	public static List<Map<String, String>> list(Context context, String sql, String[] args) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = open(context).rawQuery(sql, args);
		try {
			while (cursor.moveToNext())
				list.add(toMap(cursor));
		} finally {
			cursor.close();
		}
		return list;
	}

	// 执行一条语句
	public static void set(Context context, String sql, Object[] args) {
		// execSQL with bind arguments throws on a null array, hence the empty one.
		open(context).execSQL(sql, args == null ? new Object[0] : args);
	}

	/**
	 * 在一个事务中执行：每条语句对应多行参数
	 */
	public static void set(Context context, Map<String, List<Object[]>> sqls) {
		SQLiteDatabase db = open(context);
		// setTransactionSuccessful is reached only if every statement ran; otherwise
		// endTransaction rolls all of them back. Statements run in the map's iteration order, and
		// keys whose list is null are skipped.
		db.beginTransaction();
		try {
			for (Iterator<Map.Entry<String, List<Object[]>>> it = sqls.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, List<Object[]>> entry = it.next();
				if (entry.getValue() == null)
					continue;
				for (Object[] args : entry.getValue()) {
					db.execSQL(entry.getKey(), args == null ? new Object[0] : args);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}

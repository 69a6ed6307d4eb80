// Stands in for ActiveAndroid: a small local replacement. Holds the open SQLite database and makes each
// Model table (from its @Table/@Column fields) on first use.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Database {
	public static final String NAME = "Application.db";

	private static SQLiteDatabase db;
	private static final Set<String> tables = new HashSet<String>();
	private static final Map<Class<?>, List<Field>> columns = new HashMap<Class<?>, List<Field>>();

	private Database() {
	}

	/** Opens (replacing any earlier one) the app's database; called by Application.onCreate. */
	public static synchronized void open(Context context) {
		if (db != null) {
			db.close();
		}
		db = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
		tables.clear();
	}

	/** The database, with cls's table made. */
	public static synchronized SQLiteDatabase get(Class<?> cls) {
		String table = tableName(cls);
		if (!tables.contains(table)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(cls)) {
				sql.append(", ").append(f.getAnnotation(Column.class).name()).append(" TEXT");
			}
			db.execSQL(sql.append(')').toString());
			tables.add(table);
		}
		return db;
	}

	public static String tableName(Class<?> cls) {
		return cls.getAnnotation(Table.class).name();
	}

	/** The @Column fields of cls (all Strings). */
	public static synchronized List<Field> columns(Class<?> cls) {
		List<Field> list = columns.get(cls);
		if (list == null) {
			list = new ArrayList<Field>();
			for (Field f : cls.getDeclaredFields()) {
				if (f.getAnnotation(Column.class) != null) {
					f.setAccessible(true);
					list.add(f);
				}
			}
			columns.put(cls, list);
		}
		return list;
	}

	/** Runs a SELECT over cls's table, binding args as text (a null as NULL), and loads the rows. */
	public static List<Model> query(Class<? extends Model> cls, String sql, final String[] args) {
		Cursor c = get(cls).rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] == null) {
						query.bindNull(i + 1);
					} else {
						query.bindString(i + 1, args[i]);
					}
				}
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql, null, null);
		List<Model> rows = new ArrayList<Model>();
		try {
			Constructor<? extends Model> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			List<Field> fields = columns(cls);
			while (c.moveToNext()) {
				Model m = ctor.newInstance();
				m.id = Long.valueOf(c.getLong(c.getColumnIndexOrThrow("Id")));
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
					if (i >= 0) {
						f.set(m, c.getString(i));
					}
				}
				rows.add(m);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load " + cls.getName(), e);
		} finally {
			c.close();
		}
		return rows;
	}
}

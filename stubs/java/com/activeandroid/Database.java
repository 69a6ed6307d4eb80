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

	/** The database, with cls's table made; an in-memory one when no Application opened it. */
	public static synchronized SQLiteDatabase get(Class<?> cls) {
		if (db == null) {
			db = SQLiteDatabase.create(null);
			tables.clear();
		}
		String table = tableName(cls);
		if (!tables.contains(table)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(cls)) {
				sql.append(", ").append(f.getAnnotation(Column.class).name()).append(' ').append(sqlType(f.getType()));
			}
			db.execSQL(sql.append(')').toString());
			tables.add(table);
		}
		return db;
	}

	public static String tableName(Class<?> cls) {
		Table t = cls.getAnnotation(Table.class);
		return t != null ? t.name() : cls.getSimpleName();
	}

	/** The @Column fields of cls and its superclasses up to Model. */
	public static synchronized List<Field> columns(Class<?> cls) {
		List<Field> list = columns.get(cls);
		if (list == null) {
			list = new ArrayList<Field>();
			for (Class<?> c = cls; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getAnnotation(Column.class) != null) {
						f.setAccessible(true);
						list.add(f);
					}
				}
			}
			columns.put(cls, list);
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
				|| t == Boolean.class || t == short.class || t == Short.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		throw new IllegalArgumentException("Unsupported column type " + t.getName());
	}

	/** Runs a SELECT over cls's table, binding args by type (null, number, boolean, text), and loads the rows. */
	public static List<Model> query(Class<? extends Model> cls, String sql, final Object[] args) {
		Cursor c = get(cls).rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				for (int i = 0; i < args.length; i++) {
					Object v = args[i];
					if (v == null) {
						query.bindNull(i + 1);
					} else if (v instanceof Boolean) {
						query.bindLong(i + 1, ((Boolean) v).booleanValue() ? 1 : 0);
					} else if (v instanceof Double || v instanceof Float) {
						query.bindDouble(i + 1, ((Number) v).doubleValue());
					} else if (v instanceof Number) {
						query.bindLong(i + 1, ((Number) v).longValue());
					} else {
						query.bindString(i + 1, v.toString());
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
						read(c, i, f, m);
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

	/** Reads column i of the cursor's current row into field f of m. */
	private static void read(Cursor c, int i, Field f, Object m) throws IllegalAccessException {
		Class<?> t = f.getType();
		if (c.isNull(i)) {
			if (!t.isPrimitive()) {
				f.set(m, null);
			}
		} else if (t == String.class) {
			f.set(m, c.getString(i));
		} else if (t == int.class || t == Integer.class) {
			f.set(m, c.getInt(i));
		} else if (t == long.class || t == Long.class) {
			f.set(m, c.getLong(i));
		} else if (t == short.class || t == Short.class) {
			f.set(m, c.getShort(i));
		} else if (t == boolean.class || t == Boolean.class) {
			f.set(m, c.getLong(i) != 0);
		} else if (t == double.class || t == Double.class) {
			f.set(m, c.getDouble(i));
		} else if (t == float.class || t == Float.class) {
			f.set(m, c.getFloat(i));
		}
	}
}

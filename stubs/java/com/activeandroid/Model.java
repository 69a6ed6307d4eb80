// Stands in for ActiveAndroid: a small local replacement. A row of the table named by the subclass's @Table;
// subclasses need a public no-arg constructor.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public abstract class Model {
	Long id;

	public final Long getId() {
		return id;
	}

	/** Inserts the row (first save) or updates it by Id; returns the Id. */
	public final Long save() {
		SQLiteDatabase db = Database.get(getClass());
		String table = Database.tableName(getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field f : Database.columns(getClass())) {
				values.put(f.getAnnotation(com.activeandroid.annotation.Column.class).name(), (String) f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (id != null && db.update(table, values, "Id = ?", new String[] { id.toString() }) > 0) {
			return id;
		}
		if (id != null) {
			values.put("Id", id);
		}
		long rowId = db.insert(table, null, values);
		id = rowId == -1 ? null : Long.valueOf(rowId);
		return id;
	}

	public final void delete() {
		if (id != null) {
			Database.get(getClass()).delete(Database.tableName(getClass()), "Id = ?", new String[] { id.toString() });
			id = null;
		}
	}
}

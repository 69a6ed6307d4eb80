// Stands in for ActiveAndroid: a small local replacement. new Select().from(User.class).where(...).execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
	public From from(Class<? extends Model> table) {
		return new From(table);
	}
}

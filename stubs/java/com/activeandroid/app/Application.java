// Stands in for ActiveAndroid: a small local replacement. The manifest's application class; opens the database.
package com.activeandroid.app;

import com.activeandroid.Database;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Database.open(this);
	}
}

/*
 * DbManager.init follows Realm.init, and both run once when the application is created.
 */
package com.dranevo.example;

import android.app.Application;

import com.dranevo.simple.db.DbManager;

import io.realm.Realm;

public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        DbManager.init(this);
    }
}

package com.dorlenix.birdsinfo;

import android.app.Application;
import android.content.Context;

import com.dorlenix.birdsinfo.helpers.AppPreferences;

public class MainApplication extends Application {
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPreferences.init(this);
    }
}

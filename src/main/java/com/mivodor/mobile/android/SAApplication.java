package com.mivodor.mobile.android;

import android.app.Application;

import com.mivodor.mobile.android.mssm.MSSMAdapter;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.realm.Realm;

/**
 * The application: holds the app's one event bus and starts the database and the MSSM client.
 */
public class SAApplication extends Application {

    // Posts come from worker threads too (EditAccountActivity, NotificationFetch), so any thread
    // may post.
    private final Bus bus = new Bus(ThreadEnforcer.ANY);

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm.init must run before any Realm instance is opened, so it comes first.
        Realm.init(this);
        MSSMAdapter.initialize(this);
    }

    /**
     * The process's single bus; posters and subscribers reach each other only through this
     * instance.
     */
    public Bus getBus() {
        return bus;
    }
}

package com.app.radio.sync;

import android.content.Context;

import com.app.radio.generator.UpgradeHelper;
import com.app.radio.models.DaoMaster;
import com.app.radio.models.DaoSession;

/**
 * Holds the app's greenDAO session for the "radioapp" database.
 */
public class DB {

    /**
     * Created eagerly; the session is set only by initialize.
     */
    private static final DB sharedInstance = new DB();

    private DaoSession daoSession;

    private DB() {
    }

    public static DB sharedInsance() {
        return sharedInstance;
    }

    /**
     * Opens "radioapp" through UpgradeHelper, as HomeActivity does, so the Record migration runs
     * on a schema change. Each call opens a fresh session.
     */
    public void initialize(Context context) {
        UpgradeHelper helper = new UpgradeHelper(context, "radioapp");
        helper.context = context;
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    /**
     * This is null until initialize has run, and Synchronisation dereferences it directly, so
     * initialize must come first.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }
}

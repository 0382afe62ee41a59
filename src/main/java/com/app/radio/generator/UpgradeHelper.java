/*
 * Opens the generated greenDAO database through DaoMaster's helper and, on a version change,
 * passes the upgrade to MigrationHelper with RecordDao as its only DAO class.
 */
package com.app.radio.generator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.app.radio.models.DaoMaster;
import com.app.radio.models.RecordDao;

public class UpgradeHelper extends DaoMaster.OpenHelper {

    public Context context;

    public UpgradeHelper(Context context, String name){
        super(context,name);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MigrationHelper.migrate(db, RecordDao.class);
    }
}

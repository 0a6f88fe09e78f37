/*
 * Counts the connections handed out from one helper so the shared database is closed only when the
 * last caller returns its connection. Both public methods are synchronized on the bridge, so
 * counter updates from different threads do not interleave. Each getDatabase call should be paired
 * with exactly one closeConnection call.
 */
package com.fenlenix.mwalletsdk.database;

import android.database.sqlite.SQLiteDatabase;

public class SafeDatabaseBridge {

    private final DatabaseHelper helper;

    private int internalCounter = 0;

    private SafeDatabaseBridge(DatabaseHelper helper) {
        this.helper = helper;
    }


    public DatabaseHelper getHelper() {
        return helper;
    }

    public synchronized SQLiteDatabase getDatabase(boolean readOnly) {
        SQLiteDatabase db;
        // SQLiteOpenHelper caches its database, so both branches normally yield the same
        // connection, which is why one counter covers both.
        if (readOnly) {
            db = helper.getReadableDatabase();
        } else {
            db = helper.getWritableDatabase();
        }

        incrementCounter();
        return db;
    }

    public synchronized void closeConnection(SQLiteDatabase db) {
        if (checkClose(true)) {
            db.close();
        }
    }

    // The connection is closed only when no other caller still holds it
    private boolean checkClose(boolean isDecrement) {
        // The guard stops the counter from going below zero; for example, a count of 2 drops to 1
        // on the first close and the database stays open, then drops to 0 on the second close and
        // the database is closed.
        if (internalCounter > 0 && isDecrement) {
            internalCounter--;
        }
        return internalCounter > 0 ? false : true;
    }

    private void incrementCounter() {
        internalCounter++;
    }


    /**
     * Package-private, so only classes in this package can create bridges.
     */
    static SafeDatabaseBridge createBridge(DatabaseHelper databaseHelper) {
        return new SafeDatabaseBridge(databaseHelper);
    }


}

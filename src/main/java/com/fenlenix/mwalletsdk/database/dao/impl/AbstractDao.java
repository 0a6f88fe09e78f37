package com.fenlenix.mwalletsdk.database.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fenlenix.mwalletsdk.WalletSchedulers;
import com.fenlenix.mwalletsdk.database.DatabaseHelper;
import com.fenlenix.mwalletsdk.database.DatabaseOpListener;
import com.fenlenix.mwalletsdk.database.DatabaseResultListener;
import com.fenlenix.mwalletsdk.database.SafeDatabaseBridge;
import com.fenlenix.mwalletsdk.database.dao.DBRunnable;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.database.utils.ISingleResultReader;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Contains helper methods for DB ops
 */
public abstract class AbstractDao {

    private final SafeDatabaseBridge bridge;

    public AbstractDao(SafeDatabaseBridge bridge) {
        this.bridge = bridge;
    }

    protected SQLiteDatabase getWritableDatabase() {
        return bridge.getDatabase(false);
    }

    protected SQLiteDatabase getReadableDatabase() {
        return bridge.getDatabase(true);
    }

    protected void closeConnection(SQLiteDatabase db) {
        bridge.closeConnection(db);
    }

    /**
     * @return database helper to be able to perform transactions
     */
    protected DatabaseHelper getHelper() {
        return bridge.getHelper();
    }

    /**
     * @param table to insert
     * @param values to be inserted
     * @param onConflictAlgorithm See {@link android.database.sqlite.SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int) SQLiteDatabase.insertWithOnConflict(...)}
     * @return row id of the inserted row
     * @throws WalletDatabaseException
     */
    protected long insertValues(String table, ContentValues values, int onConflictAlgorithm) throws WalletDatabaseException {
        // SQLiteException and IllegalStateException are both rethrown as WalletDatabaseException,
        // so callers catch one checked type. On a failed insert, insertWithOnConflict returns -1
        // instead of throwing.
        try {
            SQLiteDatabase db = getWritableDatabase();
            long id = db.insertWithOnConflict(table, null, values, onConflictAlgorithm);
            closeConnection(db);
            return id;
        } catch (SQLiteException | IllegalStateException e) {
            throw new WalletDatabaseException(e);
        }
    }

    /**
     * Runs the synchronous insert on the database executor. The listener is called on that
     * executor's thread, not the caller's.
     */
    protected void insertValues(final String table, final ContentValues values, final int onConflictAlgorithm,
                                final DatabaseOpListener<Long> listener) {
        scheduleTask(new DBRunnable<Long>() {
            @Override
            public Long onRun() throws WalletDatabaseException {
                return insertValues(table, values, onConflictAlgorithm);
            }
        }, listener);
    }

    /**
     * With REPLACE, SQLite deletes the conflicting row and inserts a new one. Columns missing from
     * values get their defaults; they are not kept from the old row.
     */
    protected long insertOrReplace(String table, ContentValues values) throws WalletDatabaseException {
        return insertValues(table, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /*
    Insert the entity asynchronously and replace when conflict arise
     */
    protected void insertOrReplace(String table, ContentValues values, final DatabaseOpListener<Long> listener)
            throws WalletDatabaseException {
        insertValues(table, values, SQLiteDatabase.CONFLICT_REPLACE, listener);
    }

    /**
     * Updates the table with the values in 'values' map. The row(s) effected will be the rows matched by the other params
     * @param table to be updated
     * @param values to be used for the update
     * @param whereClause See {@link SQLiteDatabase#update(String, ContentValues, String, String[]) SQLiteDatabase.update(...)}
     * @param whereArgs See {@link SQLiteDatabase#update(String, ContentValues, String, String[]) SQLiteDatabase.update(...)}
     * @return the number of rows effected
     * @throws WalletDatabaseException
     */
    protected int updateValues(String table, ContentValues values, String whereClause, String[] whereArgs)
            throws WalletDatabaseException {
        // A null whereClause updates every row. The result is the number of rows changed, which is
        // 0 when nothing matched.
        try {
            SQLiteDatabase db = getWritableDatabase();
            int updateRows;
            try {
                updateRows = db.update(table, values, whereClause, whereArgs);
            } finally {
                closeConnection(db);
            }
            return updateRows;
        } catch (SQLiteException | IllegalStateException e) {
            throw new WalletDatabaseException(e);
        }
    }

    protected void updateValues(final String table, final ContentValues newValues, final String selection,
                                       final String[] selectionArgs, final DatabaseOpListener<Integer> listener) {
        scheduleTask(new DBRunnable<Integer>() {
            @Override
            public Integer onRun() throws WalletDatabaseException {
                return updateValues(table, newValues, selection, selectionArgs);
            }
        }, listener);
    }

    /**
     * Only SQLiteException is converted here, unlike insert and update; other runtime exceptions
     * reach the caller unchanged. A null whereClause deletes every row.
     */
    protected int deleteValues(String table, String whereClause, String[] whereClauseArgs) throws WalletDatabaseException {
        try {
            SQLiteDatabase db = getWritableDatabase();
            int deletedRows;
            try {
                deletedRows = db.delete(table, whereClause, whereClauseArgs);
            } finally {
                closeConnection(db);
            }
            return deletedRows;
        } catch (SQLiteException e) {
            throw new WalletDatabaseException(e);
        }
    }

    /*
    Deletes values from table matching the whereClause asynchronously
     */
    protected void deleteValues(final String table, final String whereClause, final String[] whereClauseArgs,
                                       final DatabaseOpListener<Integer> listener) {
        scheduleTask(new DBRunnable<Integer>() {
            @Override
            public Integer onRun() throws WalletDatabaseException {
                return deleteValues(table, whereClause, whereClauseArgs);
            }
        }, listener);
    }

    /**
     * @param table to query
     * @param columns We will set this on a PROJECTION clause (do NOT specify values if you just want to add a WHERE clause)
     * @param selection if this is not NULL "WHERE" will be added - so DO NOT specify this if you just want to select everything
     * @param selectionArgs arguments for the WHERE clause
     * @param cursorReader a cursor reader which will transform the resulted {@link Cursor} to a {@link List List<T>}
     * @param <T>
     * @return List<T>
     * @throws WalletDatabaseException
     */
    protected <T> List<T> executeQuery(String table, String[] columns, String selection, String[] selectionArgs,
                                       ICursorReader<T> cursorReader) throws WalletDatabaseException {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // No groupBy, having or orderBy is passed, so callers taking get(0) get whichever
            // matching row SQLite returns first.
            Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);
            // The reader must copy everything it needs before the cursor is closed below.
            List<T> rval;
            try {
                rval = cursorReader.readCursor(c);
            } finally {
                c.close();
                closeConnection(db);
            }
            return rval;
        } catch (SQLiteException | IllegalStateException e) {
            throw new WalletDatabaseException(e);
        }
    }

    protected <T> void executeQuery(final String table, final String[] columns, final String selection,
                                           final String[] selectionArgs, final ICursorReader<T> cursorReader, DatabaseResultListener<T> listener) {
        scheduleTask(new DBRunnable<List<T>>() {
            @Override
            public List<T> onRun() throws WalletDatabaseException {
                return executeQuery(table, columns, selection, selectionArgs, cursorReader);
            }
        }, listener);
    }

    /**
     * @param table to query
     * @param columns We will set this on a PROJECTION clause (do NOT specify values if you just want to add a WHERE clause)
     * @param selection if this is not NULL "WHERE" will be added - so DO NOT specify this if you just want to select everything
     * @param selectionArgs arguments for the WHERE clause
     * @param cursorReader a cursor reader which will read a single value from the query result
     * @param <T>
     * @return the value read by the cursorReader
     * @throws WalletDatabaseException
     */
    protected <T> T executeQuery(String table, String[] columns, String selection, String[] selectionArgs,
                                        ISingleResultReader<T> cursorReader) throws WalletDatabaseException {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The cursor starts before the first row, so the reader must move it itself. It may
            // return null for an empty result.
            Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);
            T rval;
            try {
                rval = cursorReader.readCursor(c);
            } finally {
                c.close();
                closeConnection(db);
            }
            return rval;
        } catch (SQLiteException | IllegalStateException e) {
            throw new WalletDatabaseException(e);
        }
    }

    protected <T> void executeQuery(final String table, final String[] columns,
                                           final String selection, final String[] selectionArgs, final ISingleResultReader<T> cursorReader,
                                           DatabaseOpListener<T> listener) {
        scheduleTask(new DBRunnable<T>() {
            @Override
            public T onRun() throws WalletDatabaseException {
                return executeQuery(table, columns, selection, selectionArgs, cursorReader);
            }
        }, listener);
    }

    /**
     * All asynchronous variants share this executor.
     */
    private Executor getDBExecutor() {
        return WalletSchedulers.COMPUTATION;
    }

    /**
     * Only WalletDatabaseException is routed to onError. Runtime exceptions from the task or from
     * onSuccess escape on the executor thread. The listener is dereferenced without a check, so it
     * must not be null.
     */
    private <T> void scheduleTask(final DBRunnable<T> runnable, final DatabaseOpListener<T> listener) {
        getDBExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T value = runnable.onRun();
                    listener.onSuccess(value);
                } catch (WalletDatabaseException e) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * List overload for DatabaseResultListener, with the same error routing as above.
     */
    private <T> void scheduleTask(final DBRunnable<List<T>> runnable, final DatabaseResultListener<T> listener) {
        getDBExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<T> value = runnable.onRun();
                    listener.onSuccess(value);
                } catch (WalletDatabaseException e) {
                    listener.onError(e);
                }
            }
        });
    }
}

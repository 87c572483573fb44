/*
 * Creates, drops and hands out DAOs for the app's SQLite database of six OrmLite model tables. The
 * base open helper calls onCreate to build every table on first open and onUpgrade when
 * DATABASE_VERSION rises, and onUpgrade rebuilds from scratch, so any upgrade discards all stored
 * rows. The paired drop and create methods rebuild one group of tables: all six, the three package
 * and page tables, or the session table alone. Each create must follow its matching drop, because
 * a plain createTable fails on a table that already exists. DAOs are kept in static fields shared
 * by every helper instance, and close releases them.
 */
package com.ixnelin.muse.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixnelin.muse.models.PackageActionModel;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.PageModel;
import com.ixnelin.muse.models.ServiceCallTimeModel;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.models.StandalonePackageModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for the application
    private static final String DATABASE_NAME = "muse.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 5;

    /**
     * Static, so a DAO created through one helper is returned by every other helper until close
     * resets these fields to null.
     */
    private static Dao<SessionModel, Object> sessionDao = null;
    private static Dao<ServiceCallTimeModel, Object> serviceCallTimeDao = null;
    private static Dao<StandalonePackageModel, Object> standalonePackageDao = null;
    private static Dao<PackageActionModel, Object> packageActionDao = null;
    private static Dao<PackageModel, Object> packageDao = null;
    private static Dao<PageModel, Object> pageDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // A failure here is only printed, so the database can still open; tables are created
            // in order and creation stops at the first one that fails, leaving the rest missing.
            this.createAllTables();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Each drop passes ignoreErrors as true, so a table absent from the old schema does
            // not stop the others from being dropped before the tables are created again.
            dropAllTables();
            onCreate(db);
        } catch (SQLException e) {
            // Unlike onCreate, a failure here is rethrown unchecked and propagates out of the
            // database open.
            throw new RuntimeException(e);
        }
    }

    /**
     * Run this only when none of these tables exist, such as after dropAllTables; an existing
     * table makes createTable throw and skips every table after it.
     */
    public void createAllTables() throws SQLException {
        TableUtils.createTable(connectionSource, SessionModel.class);
        TableUtils.createTable(connectionSource, ServiceCallTimeModel.class);
        TableUtils.createTable(connectionSource, StandalonePackageModel.class);
        TableUtils.createTable(connectionSource, PackageActionModel.class);
        TableUtils.createTable(connectionSource, PackageModel.class);
        TableUtils.createTable(connectionSource, PageModel.class);
    }

    /**
     * Creates the same six tables as createAllTables, with PackageActionModel last instead of
     * fourth, and pairs with dropAllTablesOnLogout.
     */
    public void createAllTablesOnLogout() throws SQLException {
        TableUtils.createTable(connectionSource, SessionModel.class);
        TableUtils.createTable(connectionSource, ServiceCallTimeModel.class);
        TableUtils.createTable(connectionSource, StandalonePackageModel.class);
        TableUtils.createTable(connectionSource, PackageModel.class);
        TableUtils.createTable(connectionSource, PageModel.class);
        TableUtils.createTable(connectionSource, PackageActionModel.class);
    }

    public void dropAllTables() throws SQLException {
        TableUtils.dropTable(connectionSource, SessionModel.class, true);
        TableUtils.dropTable(connectionSource, ServiceCallTimeModel.class, true);
        TableUtils.dropTable(connectionSource, StandalonePackageModel.class, true);
        TableUtils.dropTable(connectionSource, PackageActionModel.class, true);
        TableUtils.dropTable(connectionSource, PackageModel.class, true);
        TableUtils.dropTable(connectionSource, PageModel.class, true);
    }

    public void dropAllTablesOnLogout() throws SQLException {
        TableUtils.dropTable(connectionSource, SessionModel.class, true);
        TableUtils.dropTable(connectionSource, ServiceCallTimeModel.class, true);
        TableUtils.dropTable(connectionSource, StandalonePackageModel.class, true);
        TableUtils.dropTable(connectionSource, PackageModel.class, true);
        TableUtils.dropTable(connectionSource, PageModel.class, true);
        TableUtils.dropTable(connectionSource, PackageActionModel.class, true);
    }

    /**
     * Clears only the standalone package, package and page tables while sessions, service call
     * times and package actions are kept; createTablesAfterNewImageListDownload must follow before
     * these models are queried again.
     */
    public void dropTablesAfterNewImageListDownload() throws SQLException {
        TableUtils.dropTable(connectionSource, StandalonePackageModel.class, true);
        TableUtils.dropTable(connectionSource, PackageModel.class, true);
        TableUtils.dropTable(connectionSource, PageModel.class, true);
    }

    public void createTablesAfterNewImageListDownload() throws SQLException {
        TableUtils.createTable(connectionSource, StandalonePackageModel.class);
        TableUtils.createTable(connectionSource, PackageModel.class);
        TableUtils.createTable(connectionSource, PageModel.class);
    }

    /**
     * Empties only the session table; createTablesWhenSignup must follow before getSessionDao is
     * used again.
     */
    public void dropTablesWhenSignup() throws SQLException {
        TableUtils.dropTable(connectionSource, SessionModel.class, true);
    }

    public void createTablesWhenSignup() throws SQLException {
        TableUtils.createTable(connectionSource, SessionModel.class);
    }

    /**
     * The DAO is built once per static field and then reused, while clearObjectCache runs on every
     * call so no objects cached by an earlier call are handed back after tables are dropped and
     * recreated; the other five getters follow the same pattern.
     */
    public Dao<SessionModel, Object> getSessionDao() throws SQLException {
        if (sessionDao == null) {
            sessionDao = DaoManager.createDao(getConnectionSource(), SessionModel.class);
        }
        sessionDao.clearObjectCache();
        return sessionDao;
    }

    public Dao<ServiceCallTimeModel, Object> getServiceCallTimeDao() throws SQLException {
        if (serviceCallTimeDao == null) {
            serviceCallTimeDao = DaoManager.createDao(getConnectionSource(), ServiceCallTimeModel.class);
        }
        serviceCallTimeDao.clearObjectCache();
        return serviceCallTimeDao;
    }

    public Dao<StandalonePackageModel, Object> getStandalonePackageDao() throws SQLException {
        if (standalonePackageDao == null) {
            standalonePackageDao = DaoManager.createDao(getConnectionSource(), StandalonePackageModel.class);
        }
        standalonePackageDao.clearObjectCache();
        return standalonePackageDao;
    }

    public Dao<PackageActionModel, Object> getPackageActionDao() throws SQLException {
        if (packageActionDao == null) {
            packageActionDao = DaoManager.createDao(getConnectionSource(), PackageActionModel.class);
        }
        packageActionDao.clearObjectCache();
        return packageActionDao;
    }

    public Dao<PackageModel, Object> getPackageDao() throws SQLException {
        if (packageDao == null) {
            packageDao = DaoManager.createDao(getConnectionSource(), PackageModel.class);
        }
        packageDao.clearObjectCache();
        return packageDao;
    }

    public Dao<PageModel, Object> getPageDao() throws SQLException {
        if (pageDao == null) {
            pageDao = DaoManager.createDao(getConnectionSource(), PageModel.class);
        }
        pageDao.clearObjectCache();
        return pageDao;
    }

    @Override
    public void close() {

        // Clearing the static DAOs after closing makes the next getter call on any helper build a
        // fresh DAO instead of reusing one created before the close.
        super.close();
        sessionDao = null;
        serviceCallTimeDao = null;
        standalonePackageDao = null;
        packageActionDao = null;
        packageDao = null;
        pageDao = null;
    }
}

/*
 * Reads the stored login session from the local ORMLite database and records in the shared
 * ApplnSessionHolder whether reading it failed.
 */
package com.ixnelin.muse.utils;

import android.content.Context;
import android.util.Log;

import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.SessionModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ApplnSessionHelper {

    public SessionModel getSession(Context context) {

        // The flag is reset first, so it reflects only the outcome of this read.
        ApplnSessionHolder.getInstance().setLoginAgain(false);
        SessionModel sessionModel = null;

        try {
            DatabaseHelper helper = OpenHelperManager.getHelper(context,
                    DatabaseHelper.class);
            Dao<SessionModel, Object> sessionDao = helper.getDao(SessionModel.class);
            // Null is returned when the DAO is missing, the table does not exist or it holds no
            // rows; otherwise the first row is used.
            if (sessionDao != null && sessionDao.isTableExists() && sessionDao.queryForAll().size() > 0) {
                sessionModel = (sessionDao.queryForAll()).get(0);
            }

        } catch (SQLException ex) {
            Log.e("SQLException", "" + ex.getMessage());
            // Only an SQLException sets the flag, so a caller can tell a failed read apart from an
            // empty session table.
            ApplnSessionHolder.getInstance().setLoginAgain(true);
        } finally {
            // Releases the helper obtained above, on both the success and the failure paths.
            OpenHelperManager.releaseHelper();
        }
        return sessionModel;
    }
}

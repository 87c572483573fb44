package com.ixnelin.muse.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Toasts and dialogs. An instance owns at most one progress dialog at a time.
 */
public class ViewUtil {

    private ProgressDialog progressDialog;

    public static void showToastMessage(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * The negative button is left out when its label is null. The dialog closes only through its
     * buttons.
     */
    public static void showAlertDialog(Activity activity, String title, String message,
            String positiveLabel, DialogInterface.OnClickListener positiveListener,
            String negativeLabel, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, positiveListener);
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, negativeListener);
        }
        builder.show();
    }

    /**
     * Shows a spinner, replacing one this instance already shows. It can be cancelled (back key)
     * only when a cancel listener is given.
     */
    public void showProgressDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, null, "", true, cancelListener != null, cancelListener);
    }

    public boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void dismissProgressDialog() {
        if (isProgressDialogShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}

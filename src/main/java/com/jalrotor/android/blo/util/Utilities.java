package com.jalrotor.android.blo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;

import com.jalrotor.android.blo.R;

import java.util.Locale;

import timber.log.Timber;

/**
 * Small helpers shared by the screens: error dialogs, the relax countdown format and dp
 * conversion.
 */
public class Utilities {

    private Utilities() {
    }

    /**
     * Shows the message in a dialog with an OK button. The screen stays as it is. Nothing is shown
     * when the activity is gone or already finishing.
     */
    public static void showError(Activity activity, int messageId) {
        if (!canShow(activity)) {
            Timber.w("error not shown, activity gone");
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }

    /**
     * Shows the message, then finishes the activity once the dialog goes away, whether through OK,
     * back or a touch outside.
     */
    public static void showClosingError(final Activity activity, int messageId) {
        if (!canShow(activity)) {
            // Nothing to read the message on; still close the screen if it is there.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(R.string.action_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Shows the message, then goes back one screen in the fragment's manager once the dialog goes
     * away. If the fragment has been removed meanwhile, nothing is popped.
     */
    public static void showErrorAndBack(final Fragment fragment, int messageId) {
        final Activity activity = fragment.getActivity();
        final FragmentManager fm = fragment.getFragmentManager();
        if (!canShow(activity) || fm == null) {
            Timber.w("error not shown, fragment detached");
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(R.string.action_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (fragment.isAdded() && !fm.isStateSaved()) {
                            fm.popBackStack();
                        }
                    }
                })
                .show();
    }

    /**
     * Formats a duration as minutes and seconds, both on two digits, truncating the milliseconds.
     * For example, 300000 gives "05:00" and 299990 gives "04:59".
     */
    public static String msTimeFormatter(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds) / 1000;
        return String.format(Locale.FRANCE, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Converts density-independent pixels to pixels for the context's screen, rounded.
     */
    public static int convertDpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}

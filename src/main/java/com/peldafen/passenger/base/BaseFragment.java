/*
 * Supplies fragments with shared UI helpers: showing and hiding named loaders through the host
 * BaseActivity's loader view, logging a screen-view analytics event on every resume, lazily
 * building shared Joda date formatters, and turning thrown errors into a single alert dialog. The
 * mErrorShowing flag is state shared by showError, showMessage and the two dialog callbacks. It is
 * set when a dialog is shown and cleared by onClick or onDismiss, so this fragment keeps at most
 * one such dialog open at a time. A 401 APIError instead logs the user out and restarts at
 * LoginActivity. The static formatters stay null until some BaseFragment has run onCreate.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Base fragment that makes some functions available to all fragments.
 */
public class BaseFragment extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Joda time date formats.
     */
    public static DateTimeFormatter sDateFormat, sDateFormat12Hour, sDateFormatSecondary, sReadFormat, sReadFormatSecondary;
    /**
     * Holds the four transition animation resources in a fixed order: enter, exit, enter from the
     * back stack, exit to the back stack. It is only filled in onCreate, so it is null before
     * that.
     */
    public ArrayList<Integer> animlist;
    /**
     * True while an error or message dialog started by this fragment is open. showError and
     * showMessage check it to suppress a second dialog, and onClick and onDismiss reset it.
     */
    private boolean mErrorShowing;

    /**
     * Looks up a string by its resource name, not by resource id, through the shared Application
     * instance. The dialog messages below use it with names such as unknown_error.
     */
    public String getString(String name) {
        return Application.getSharedInstance().getString(name);
    }

    /**
     * Does nothing when the fragment is detached or its activity is not a BaseActivity, so callers
     * may call it at any point in the lifecycle.
     */
    public void hideLoader(String loader) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).getLoaderView().hide(loader);
        }
    }

    protected boolean isErrorShowing() {
        return mErrorShowing;
    }

    /**
     * Check if the loader is showing
     *
     * @param loader tag of the loader to check for
     * @return true if showing, false otherwise
     */
    public boolean isLoaderShowing(String loader) {
        // With no BaseActivity host there is no loader view to ask, so the answer is false rather
        // than an exception.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getLoaderView().isShowing(loader);
        }
        return false;
    }

    /**
     * Logs a Firebase event for every fragment that is shown.
     */
    public void logScreenView() {
        // The event name comes from the runtime class, so each subclass logs under its own name: a
        // subclass named HomeFragment logs View_HomeFragment. The bundle is always empty.
        Bundle bundle = new Bundle();
        Utils.logFireBaseEvent("View_" + getClass().getSimpleName(), bundle);
    }

    /**
     * Runs when the dialog's OK button is pressed. Clearing the flag lets the next showError or
     * showMessage call display a dialog again.
     */
    public void onClick(DialogInterface dialog, int which) {
        mErrorShowing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment animations for transitions
        animlist = new ArrayList<>();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);

        // Date formats for reading and displaying dates in the application
        if (sDateFormat == null)
            sDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        // Each formatter is built only once per process: a later onCreate finds the static already
        // set and skips it. All formatters are pinned to the Europe/Amsterdam zone, so parsed and
        // printed times use that zone whatever the device's zone is.
        if (sReadFormat == null)
            sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        // Differs from sReadFormat only by the .SSS field, so a timestamp with a three-digit
        // milliseconds part must be parsed with this pattern instead.
        if (sReadFormatSecondary == null)
            sReadFormatSecondary = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        if (sDateFormatSecondary == null)
            sDateFormatSecondary = DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        // Same layout as sDateFormatSecondary, but with a 12-hour clock (hh) and an AM/PM marker
        // (a).
        if (sDateFormat12Hour == null)
            sDateFormat12Hour = DateTimeFormat.forPattern("dd MMMM yyyy - hh:mm a").withZone(DateTimeZone.forID("Europe/Amsterdam"));
    }

    /**
     * A dismiss listener fires however the dialog closes, whether by button, back key or outside
     * tap. This resets the flag even when onClick is never called.
     */
    public void onDismiss(DialogInterface dialog) {
        mErrorShowing = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides only the loader tagged loading. Loaders with other tags, such as loggingout, stay
        // visible across the pause.
        hideLoader("loading");

        View view = getActivity().getCurrentFocus();

        // hideSoftInputFromWindow needs the window token of the focused view. With no focused view
        // the keyboard step is skipped.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Log every visible screen
        logScreenView();
    }

    /**
     * Chooses a dialog by the error's type, checked in this order: APIError, unauthorized REST
     * error, unknown host, socket timeout, then the message text. It returns the shown dialog, or
     * null in several cases: the activity is gone or finishing, another dialog is already open, or
     * a network error arrives while the app is in the background. It also returns null when the
     * branch shows no dialog, as with the 401 logout and the JSON-message case.
     */
    public AlertDialog showError(Throwable error) {
        error.printStackTrace();

        // Checked before any branch, so neither a dialog nor a logout is started for an activity
        // that is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        if (error instanceof APIError) {
            APIError apiError = (APIError) error;
            // The status code is an object that may be missing. The null test must come first,
            // because comparing a null Integer with 401 would throw while unboxing.
            if (apiError.getStatusCode() != null && apiError.getStatusCode() == 401) {
                showLoader("loggingout");
                // Both callbacks do the same thing: a failed logout is treated like a successful
                // one. Either way the loggingout loader is hidden, LoginActivity is started and
                // the current activity is finished.
                Backend.getDefault().getUserManager().logout(new VoidCallback() {
                    @Override
                    public void onError(Throwable error) {
                        hideLoader("loggingout");
                        // The fragment may have detached while logout ran. Without this check,
                        // startActivity and finish would run with no activity.
                        if (getActivity() == null) return;
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }

                    @Override
                    public void onSuccess() {
                        hideLoader("loggingout");
                        if (getActivity() == null) return;
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                });
            } else {
                if (mErrorShowing) {
                    return null;
                }

                mErrorShowing = true;
                Log.i("ERROR", "showError: " + error.getMessage());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(android.R.string.ok, this);
                builder.setMessage(getString("unknown_error"));
                builder.setOnDismissListener(this);
                return builder.show();
            }
        } else if (error instanceof RestAdapter.UnauthorizedException) {
            if (mErrorShowing) {
                return null;
            }

            mErrorShowing = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setMessage("Geen toegang!");
            builder.setOnDismissListener(this);
            return builder.show();
        } else if (error instanceof UnknownHostException) {
            // Network failures are dropped while Application.APP_ON_BACKGROUND is set. The flag is
            // left false, so a later error can still show a dialog.
            if (mErrorShowing || Application.APP_ON_BACKGROUND) {
                return null;
            } else {
                mErrorShowing = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(android.R.string.ok, this);
                builder.setMessage(getString("error_unknown_host"));
                builder.setOnDismissListener(this);
                return builder.show();
            }
        } else if (error instanceof SocketTimeoutException) {
            // A timeout reuses the unknown-host message and the same background rule.
            if (mErrorShowing || Application.APP_ON_BACKGROUND) {
                return null;
            } else {
                mErrorShowing = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(android.R.string.ok, this);
                builder.setMessage(getString("error_unknown_host"));
                builder.setOnDismissListener(this);
                return builder.show();
            }
        } else if (error.getMessage() != null && error.getMessage().contains("Expecting a JSON")) {
            // Show loader for 5 seconds
            showLoader("loading");
            // Matched by message text, not by type. This branch shows the loading overlay,
            // schedules its removal on the main thread after 5000 ms, shows no dialog and ends at
            // the final return null.
            BackgroundExecutor.executeOnMainThread(() -> {
                hideLoader("loading");
            }, 5000);
        } else if (error.getMessage() != null && error.getMessage().contains("Failed to connect to")) {
            // Message matching comes after the type checks. An UnknownHostException whose text
            // contains this phrase therefore still gets the unknown-host dialog.
            if (mErrorShowing) {
                return null;
            }

            mErrorShowing = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setMessage(getString("failed_to_connect"));
            builder.setOnDismissListener(this);
            return builder.show();
        } else {
            if (mErrorShowing) {
                return null;
            }

            mErrorShowing = true;
            Log.i("ERROR", "showError: " + error.getMessage());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setMessage(getString("unknown_error"));
            builder.setOnDismissListener(this);
            return builder.show();
        }
        // Reached only from the 401 logout branch and the JSON-message branch, which start work
        // but create no dialog.
        return null;
    }

    /**
     * Shows the named loader without any message text.
     */
    public void showLoader(String loader) {
        showLoader(loader, null);
    }

    /**
     * Shares the single-dialog flag with showError, so a message is dropped while an error dialog
     * is open. The OK button has no listener here, so the dismiss listener is what clears the
     * flag.
     */
    public AlertDialog showMessage(String message) {
        if (mErrorShowing) {
            return null;
        }

        mErrorShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setMessage(message);
        builder.setOnDismissListener(this);
        return builder.show();
    }

    /**
     * Shows a loader on top of the view.
     *
     * @param loader  name of this loader
     * @param message message to show on top of the loader
     */
    protected void showLoader(String loader, String message) {
        // The tag given here is the one hideLoader and isLoaderShowing later refer to. Without a
        // BaseActivity host the call is a no-op.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).getLoaderView().show(loader, message);
        }
    }
}

/*
 * Stand-in for KProgressHUD (a progress dialog library). Not the library's code: written for this
 * project from how the app calls it. A small working progress dialog: an android.app.Dialog holding
 * a spinner or a progress bar and a label, on a rounded panel of the window colour.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Lacks the library's setDetailsLabel, setCustomView, setGraceTime, setSize and setCornerRadius.
 */
public class KProgressHUD {

    public enum Style {
        /**
         * Only two of the library's styles exist; PIE_DETERMINATE and BAR_DETERMINATE are missing.
         */
        SPIN_INDETERMINATE, ANNULAR_DETERMINATE
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout panel;
    private final TextView label;
    private final GradientDrawable background;
    private ProgressBar progressBar;
    private int maxProgress = 100;
    private int progress;

    private KProgressHUD(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        background = new GradientDrawable();
        background.setCornerRadius(10 * density);
        background.setColor(Color.argb(0xB0, 0, 0, 0));

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(padding, padding, padding, padding);
        panel.setMinimumWidth((int) (100 * density));
        panel.setBackground(background);

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setVisibility(View.GONE);
        panel.addView(label);
        setProgressView(Style.SPIN_INDETERMINATE);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
            window.setGravity(Gravity.CENTER);
        }
    }

    /** Creates a spinner HUD. */
    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Creates a HUD of the given style. */
    public static KProgressHUD create(Context context, Style style) {
        return new KProgressHUD(context).setStyle(style);
    }

    /** Sets the style: a spinner, or a bar that shows the progress. */
    public KProgressHUD setStyle(Style style) {
        setProgressView(style);
        return this;
    }

    /** Sets the label under the progress view; null hides it. */
    public KProgressHUD setLabel(String text) {
        label.setText(text);
        label.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Sets whether back or a touch outside closes the HUD. */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Sets the spinner's speed; the stand-in's spinner runs at the platform's own speed. */
    public KProgressHUD setAnimationSpeed(int speed) {
        return this;
    }

    /** Sets the panel colour (ARGB). */
    public KProgressHUD setWindowColor(int color) {
        background.setColor(color);
        return this;
    }

    /** Sets how much the screen behind dims, 0 to 1. */
    public KProgressHUD setDimAmount(float dimAmount) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
        return this;
    }

    /** Sets the progress that means done. */
    public KProgressHUD setMaxProgress(int max) {
        maxProgress = max;
        progressBar.setMax(max);
        return this;
    }

    /** Sets the current progress (determinate styles). */
    public void setProgress(int value) {
        progress = value;
        progressBar.setProgress(value);
    }

    /** Shows the HUD if it is not showing yet. */
    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /** Dismisses the HUD if it is showing. */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void setProgressView(Style style) {
        if (progressBar != null) {
            panel.removeView(progressBar);
        }
        if (style == Style.SPIN_INDETERMINATE) {
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
        } else {
            // ANNULAR_DETERMINATE is drawn here as the platform's horizontal bar, not as the
            // library's ring that fills with progress.
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
            float density = context.getResources().getDisplayMetrics().density;
            progressBar.setMinimumWidth((int) (120 * density));
        }
        panel.addView(progressBar, 0);
    }
}

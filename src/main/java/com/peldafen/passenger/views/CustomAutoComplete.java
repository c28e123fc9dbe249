/*
 * An AutoCompleteTextView that drops focus when back is pressed and delays each filter run, so
 * that a burst of typing ends in one run for the latest text.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.peldafen.passenger.base.BackgroundExecutor;

public class CustomAutoComplete extends AutoCompleteTextView {
    public CustomAutoComplete(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is cleared before the IME handles back, and the event still goes to super, so the
        // usual keyboard handling is kept.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasFocus()) {

            clearFocus();

        }
        return super.onKeyPreIme(keyCode, event);
    }

    private Runnable mRunnable;

    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
        // Each call cancels the run queued by the previous call through BackgroundExecutor.cancel
        // and queues a new one with a delay argument of 1000.
        if (mRunnable != null) {
            BackgroundExecutor.cancel(mRunnable);
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {
                realPerformFiltering(text, keyCode);
            }
        };
        BackgroundExecutor.executeOnMainThread(mRunnable, 1000);
    }

    public void realPerformFiltering(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

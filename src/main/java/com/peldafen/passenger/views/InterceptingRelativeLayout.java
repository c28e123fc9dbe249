/*
 * A RelativeLayout that watches touch events on their way to its children and reports them without
 * taking them. Down and up go to the touching listener, while the first move and the following up
 * toggle isDragging and go to the dragging listener. The return value is always the parent
 * class's, so the children receive gestures just as a plain RelativeLayout would let them.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptingRelativeLayout extends RelativeLayout {

    private static final String TAG = "Intercepting";

    private IsDraggingListener listener;
    private IsTouchingListener touchingListener;

    /**
     * Written by onInterceptTouchEvent: true from the first ACTION_MOVE until an ACTION_UP, so a
     * gesture that ends in ACTION_CANCEL leaves it true.
     */
    public boolean isDragging;

    public InterceptingRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        listener = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
            if(touchingListener != null) {
                touchingListener.onDown();
            }
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP){
            if(touchingListener != null) {
                touchingListener.onUp();
            }
        }


        // Needs setDraggingListener to have been called first, because listener is used without a
        // null check; the isDragging test makes onDrag(true) fire once per gesture, not on every
        // move.
        if(event.getAction() == MotionEvent.ACTION_MOVE && !isDragging){
            isDragging = true;
            listener.onDrag(isDragging);
        }

        if(event.getAction() == MotionEvent.ACTION_UP && isDragging){
            isDragging = false;
            listener.onDrag(isDragging);
        }

        return super.onInterceptTouchEvent(event);
     }

    public void setDraggingListener(IsDraggingListener listener){
        this.listener = listener;
    }

    public void setTouchingListener(IsTouchingListener listener){
        this.touchingListener = listener;
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public interface IsDraggingListener{
        void onDrag(boolean isDragging);
    }

    public interface IsTouchingListener{
        void onDown();
        void onUp();
    }

}

/*
 * The icon constructor leaves the visibility flag false. The boolean constructor leaves the icon 0
 * and the mode null, which is the no-icon case.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.ToolbarMode;

/**
 * Sets the toolbar icon and mode, or (no icon) the visibility of its call button.
 */
public class ToolbarEvent {
    public int mIconResId;
    public ToolbarMode mMode;
    public boolean mVisable;

    public ToolbarEvent(int iconResId, ToolbarMode mode) {
        mIconResId = iconResId;
        mMode = mode;
    }

    public ToolbarEvent(boolean visable) {
        mVisable = visable;
    }
}

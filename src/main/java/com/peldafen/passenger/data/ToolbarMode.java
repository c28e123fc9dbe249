package com.peldafen.passenger.data;

/**
 * What the left button of the MenuToolbar does.
 */
public enum ToolbarMode {
    /** opens the drawer */
    HAMBURGER,
    /** navigates back */
    BACK,
    /** cancels the current screen */
    CANCEL
}

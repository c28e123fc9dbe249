package com.peldafen.passenger.events;

/**
 * Posted by the toolbar's cancel button (ToolbarMode.CANCEL).
 */
public class CancelEvent {
}

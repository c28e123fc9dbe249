package com.peldafen.passenger.events;

/**
 * Tapping the map takes the focus (and keyboard) away from the search field.
 */
public class SearchClearFocusEvent {
}

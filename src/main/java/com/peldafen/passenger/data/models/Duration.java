/*
 * Holds a display text and a numeric value, and is Serializable so it can be serialized together
 * with whatever holds it.
 */
package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * The duration part of an Eta: value in seconds, text for display.
 */
public class Duration implements Serializable {
    private String text;
    /**
     * Stored as Long and set from Integer, so the widening never loses digits and an unsent value
     * reads as null.
     */
    private Long value;

    public String getText() {
        return text;
    }

    public Long getValue() {
        return value;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * JSON numbers arrive as Integer; a null clears the value.
     */
    public void setValue(Integer value) {
        this.value = value == null ? null : value.longValue();
    }
}

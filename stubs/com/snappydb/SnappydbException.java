/*
 * Stand-in for SnappyDB's SnappydbException. Not the library's code: written for this project from
 * how the app uses it (the store stand-in, com.snappydb.DB, throws it when a read or write fails).
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}

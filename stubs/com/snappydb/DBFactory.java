/*
 * Stand-in for SnappyDB's DBFactory. Not the library's code: written for this project from how the
 * app calls it. SnappyDB's native store cannot load on the JVM, so open() gives the small file-based
 * store of com.snappydb.DB, kept in the folder <files dir>/<name>.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public final class DBFactory {

    private DBFactory() {
    }

    public static DB open(Context context, String dbName) throws SnappydbException {
        File dir = new File(context.getFilesDir(), dbName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SnappydbException("Cannot create database folder " + dir);
        }
        return new DB(dir);
    }
}

/*
 * Stand-in for SnappyDB's DB (a key-value store). Not the library's code: written for this project
 * from how the app calls it. SnappyDB's native store cannot load on the JVM, so this one keeps each
 * key in its own file in the database folder, the value written with Java serialization (values and
 * array elements must be Serializable). Reading a key that was never written answers null.
 */
package com.snappydb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;

/**
 * Only generic put and get, getObjectArray, exists, del and close are present; SnappyDB's typed
 * calls such as getString or putInt, and findKeys and destroy, are missing.
 */
public class DB {

    private final File dir;
    private boolean open = true;

    DB(File dir) {
        this.dir = dir;
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        write(key, value);
    }

    public synchronized void put(String key, Object[] values) throws SnappydbException {
        write(key, values);
    }

    public synchronized <T> T get(String key, Class<T> className) throws SnappydbException {
        Object value = read(key);
        // A missing key gives null here, unlike SnappyDB, which throws SnappydbException for a key
        // it cannot find.
        if (value == null) {
            return null;
        }
        try {
            return className.cast(value);
        } catch (ClassCastException e) {
            throw new SnappydbException("Value of " + key + " is not a " + className.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T[] getObjectArray(String key, Class<T> className) throws SnappydbException {
        Object value = read(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Object[])) {
            throw new SnappydbException("Value of " + key + " is not an array");
        }
        Object[] stored = (Object[]) value;
        T[] result = (T[]) Array.newInstance(className, stored.length);
        try {
            for (int i = 0; i < stored.length; i++) {
                result[i] = className.cast(stored[i]);
            }
        } catch (ClassCastException e) {
            throw new SnappydbException("Value of " + key + " is not an array of " + className.getName(), e);
        }
        return result;
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return file(key).isFile();
    }

    public synchronized void del(String key) throws SnappydbException {
        File f = file(key);
        if (f.isFile() && !f.delete()) {
            throw new SnappydbException("Cannot delete " + key);
        }
    }

    public synchronized void close() throws SnappydbException {
        open = false;
    }

    private void write(String key, Object value) throws SnappydbException {
        File f = file(key);
        // "~" never appears in an encoded key, so the temporary file cannot clash with a key.
        File tmp = new File(dir, "~" + f.getName());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(value);
        } catch (IOException e) {
            tmp.delete();
            throw new SnappydbException("Cannot write " + key, e);
        }
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new SnappydbException("Cannot write " + key);
            }
        }
    }

    private Object read(String key) throws SnappydbException {
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException("Cannot read " + key, e);
        }
    }

    private File file(String key) throws SnappydbException {
        if (!open) {
            throw new SnappydbException("Database is closed");
        }
        if (key == null || key.isEmpty()) {
            throw new SnappydbException("Empty key");
        }
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException("Bad key " + key, e);
        }
    }
}

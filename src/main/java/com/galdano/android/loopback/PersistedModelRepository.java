/*
 * Keeps a local SnappyDB copy of models on top of the remote repository. Each object is stored as
 * a map under "<className>_<id>", and a whole list is stored under "<className>_all". A static
 * registry holds every constructed repository, so bindPersistency and unbindPersistency switch the
 * database for all of them at once, and a repository built after a bind picks up the stored global
 * database in its constructor. Reads rebuild models from the stored maps, findAll stores the
 * server's list on success, and createObject writes objects that already have an id.
 */
package com.galdano.android.loopback;

import com.snappydb.DB;
import com.snappydb.SnappydbException;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.BeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PersistedModelRepository<T extends PersistedModel>extends ModelRepository<T> {

    /**
     * Every instance adds itself here and is never removed; the set is also the lock that guards
     * globalSnappy while databases are switched.
     */
    private static HashSet<PersistedModelRepository> repositories = new HashSet<PersistedModelRepository>();
    /**
     * Database for this instance; while it is null, save and saveAll throw, fetchCache returns
     * null and fetchCacheAll asks the server.
     */
    private DB snappyDatabase;
    private static DB globalSnappy;

    public PersistedModelRepository(String className) {
        super(className);
        synchronized (repositories) {
            repositories.add(this);
            // Reading the global database under the same lock as bindPersistency means a
            // repository created during a bind is either already in the set when the loop runs or
            // sees the new database here.
            if (globalSnappy != null) {
                setSnappyDatabase(globalSnappy);
            }
        }
    }

    public PersistedModelRepository(String className, Class<T> modelClass) {
        super(className, modelClass);
        synchronized (repositories) {
            repositories.add(this);
            if (globalSnappy != null) {
                setSnappyDatabase(globalSnappy);
            }
        }
    }

    public PersistedModelRepository(String className, String nameForRestUrl, Class<T> modelClass) {
        super(className, nameForRestUrl, modelClass);
        synchronized (repositories) {
            repositories.add(this);
            if (globalSnappy != null) {
                setSnappyDatabase(globalSnappy);
            }
        }
    }

    public static void bindPersistency(DB db) {
        synchronized (repositories) {
            globalSnappy = db;
            for (PersistedModelRepository repository : repositories) {
                repository.setSnappyDatabase(db);
            }
        }


    }

    /**
     * Clears the database from every registered repository and from the static slot, so
     * repositories created afterwards start unbound.
     */
    public static void unbindPersistency(DB db) {
        synchronized (repositories) {
            for (PersistedModelRepository repository : repositories) {
                repository.setSnappyDatabase(null);
            }
            globalSnappy = null;
        }
    }

    public void destroy(String id) {
        // Builds the single-object key, e.g. class "Note" and id 7 give "Note_7"; only that entry
        // is removed, and the list stored under "Note_all" is left unchanged.
        String key = String.format("%s_%s", getClassName(), id);
        synchronized (snappyDatabase) {
            try {
                // An id with no stored entry does nothing; a SnappydbException is printed and not
                // passed on.
                if (snappyDatabase.exists(key)) {
                    snappyDatabase.del(key);
                }

            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }

    }

    public void destroy(T t) {
        String key = String.format("%s_%s", getClassName(), t.getId());
        synchronized (snappyDatabase) {
            try {
                if (snappyDatabase.exists(key)) {
                    snappyDatabase.del(key);
                }

            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns null when no database is bound, nothing is stored under the key or the read fails.
     */
    public T fetchCache(String id) {
        String key = String.format("%s_%s", getClassName(), id);
        HashMap snappyHash;
        if (snappyDatabase == null) {
            return null;
        }
        try {
            synchronized (snappyDatabase) {
                snappyHash = snappyDatabase.get(key, HashMap.class);
            }

            if (snappyHash == null) {
                return null;
            }
            // Rebuilding follows the stored layout: creationParameters go through createObject,
            // which is the overriding method below and so writes an object that already has an id
            // back under its key, then modelProperties are applied and overflow is restored.
            T t = createObject((Map<String, Object>) snappyHash.get("creationParameters"));
            BeanUtil.setProperties(t, (Map<String, Object>) snappyHash.get("modelProperties"), true);
            t.overflow = (Map<String, Object>) snappyHash.get("overflow");
            return t;
        } catch (SnappydbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delivers the list from the "<className>_all" entry on the calling thread; with no database
     * or no entry it asks the server through findAll, whose result is then stored for next time.
     */
    public void fetchCacheAll(final ListCallback<T> callback) {

        final ArrayList<T> models = new ArrayList<T>();
        String key = String.format("%s_all", getClassName());
        HashMap[] snappyHashes;
        try {
            if (snappyDatabase != null) {
                synchronized (snappyDatabase) {
                    snappyHashes = snappyDatabase.getObjectArray(key, HashMap.class);
                }
            } else {
                snappyHashes = null;
            }
            // A stored empty array is not null, so an empty list saved earlier is returned as is
            // and no request is made.
            if (snappyHashes == null) {
                findAll(callback);
                return;
            }
            for (HashMap snappyHash : snappyHashes) {
                T t = createObject((Map<String, Object>) snappyHash.get("creationParameters"));
                BeanUtil.setProperties(t, (Map<String, Object>) snappyHash.get("modelProperties"), true);
                t.overflow = (Map<String, Object>) snappyHash.get("overflow");
                models.add(t);
            }

        } catch (SnappydbException e) {
            e.printStackTrace();
            // After a read failure the server request is started on a new thread and this method
            // returns without calling the callback itself.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    findAll(callback);
                }
            }).start();

            return;
        }
        callback.onSuccess(models);
    }

    @Override
    public void findAll(final ListCallback<T> callback) {
        super.findAll(new ListCallback<T>() {
            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                callback.onError(t);
            }

            @Override
            public void onSuccess(List<T> objects) {
                // saveAll throws IllegalStateException when no database is bound, so the list is
                // then handed on without being stored.
                if (snappyDatabase != null) {
                    saveAll(objects);
                }
                callback.onSuccess(objects);
            }
        });
    }

    /**
     * Stores one object under "<className>_<id>" as a map of modelProperties, creationParameters
     * and overflow, the layout fetchCache reads back; a SnappydbException is printed and
     * swallowed.
     */
    public void save(T obj) {
        if (snappyDatabase == null) {
            throw new IllegalStateException("SnappyDB for local persistence is not set. Set this from the proper context with the proper lifecycle!");
        }
        String key = String.format("%s_%s", getClassName(), obj.getId());
        try {
            HashMap<String, Object> modelProperties = (HashMap<String, Object>) BeanUtil.getProperties(obj, true, true);
            HashMap<String, Object> snappyHash = new HashMap<String, Object>();
            snappyHash.put("modelProperties", modelProperties);
            snappyHash.put("creationParameters", obj.getCreationParameters());
            snappyHash.put("overflow", obj.overflow);
            synchronized (snappyDatabase) {
                snappyDatabase.put(key, snappyHash);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the whole "<className>_all" entry with the given list rather than merging into it;
     * each element uses the same map layout as save.
     */
    public void saveAll(List<T> objs) {
        if (snappyDatabase == null) {
            throw new IllegalStateException("SnappyDB for local persistence is not set. Set this from the proper context with the proper lifecycle!");
        }
        String key = String.format("%s_all", getClassName());
        try {
            ArrayList<HashMap<String, Object>> snappyList = new ArrayList<HashMap<String, Object>>();

            for (T t : objs) {
                HashMap<String, Object> modelProperties = (HashMap<String, Object>) BeanUtil.getProperties(t, true, true);
                HashMap<String, Object> snappyHash = new HashMap<String, Object>();
                snappyHash.put("modelProperties", modelProperties);
                snappyHash.put("creationParameters", t.getCreationParameters());
                snappyHash.put("overflow", t.overflow);
                snappyList.add(snappyHash);

            }
            // The list becomes a HashMap array because fetchCacheAll reads the entry back with
            // getObjectArray over HashMap.
            HashMap[] array = new HashMap[snappyList.size()];
            snappyList.toArray(array);
            synchronized (snappyDatabase) {
                snappyDatabase.put(key, array);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Affects this repository alone; bindPersistency calls it on every registered one.
     */
    public void setSnappyDatabase(DB snappyDatabase) {
        this.snappyDatabase = snappyDatabase;
    }

    @Override
    /**
     * Creates an object and caches it locally when it has an id
     * @param value the props of the model
     * @return the model object
     */
    public T createObject(Map<String, ?> value) {
        // Only objects that already have an id are cached, and only while a database is bound;
        // others are not stored.
        T t = super.createObject(value);
        if (t != null && t.getId() != null && snappyDatabase != null) {
            save(t);
        }
        return t;
    }
}

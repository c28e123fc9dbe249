/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback;

import com.galdano.android.remoting.Repository;

import java.util.Map;

/**
 * A model whose repository can keep a local copy (see PersistedModelRepository).
 */
public class PersistedModel extends Model {

    public PersistedModel() {
    }

    public PersistedModel(Repository repository, Map<String, ? extends Object> creationParameters) {
        super(repository, creationParameters);
    }
}

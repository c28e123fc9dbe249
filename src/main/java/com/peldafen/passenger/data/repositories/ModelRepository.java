/*
 * Forwards its three constructor arguments unchanged to the library ModelRepository and adds no
 * members, so it behaves exactly like its base.
 */
package com.peldafen.passenger.data.repositories;

import com.galdano.android.loopback.Model;

/**
 * The app's base for repositories of models that are not cached locally (payment data, ratings,
 * addresses, quotes). It is the LoopBack ModelRepository: the default routes under
 * "/" + getNameForRestUrl(), where a null URL name means the English plural of the class name.
 */
public class ModelRepository<T extends Model> extends com.galdano.android.loopback.ModelRepository<T> {

    public ModelRepository(String className, String nameForRestUrl, Class<T> modelClass) {
        super(className, nameForRestUrl, modelClass);
    }
}

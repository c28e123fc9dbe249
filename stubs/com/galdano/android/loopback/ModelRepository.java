/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback;

import com.galdano.android.loopback.callbacks.JsonArrayParser;
import com.galdano.android.loopback.callbacks.JsonObjectParser;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Repository of a model class with the default routes under "/" + getNameForRestUrl().
 */
public class ModelRepository<T extends Model> extends RestRepository<T> {

    private final String nameForRestUrl;

    @SuppressWarnings("unchecked")
    public ModelRepository(String className) {
        this(className, null, (Class<T>) (Class<?>) Model.class);
    }

    public ModelRepository(String className, Class<T> modelClass) {
        this(className, null, modelClass);
    }

    public ModelRepository(String className, String nameForRestUrl, Class<T> modelClass) {
        super(className, modelClass);
        this.nameForRestUrl = nameForRestUrl;
    }

    /**
     * The given URL name, or else the English plural of the class name in lower camel case
     * ("paymentMethod" gives "paymentMethods", "address" "addresses").
     */
    public String getNameForRestUrl() {
        if (nameForRestUrl != null) {
            return nameForRestUrl;
        }
        String name = getClassName();
        name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        if (name.matches(".*(s|x|z|ch|sh)")) {
            return name + "es";
        }
        if (name.matches(".*[^aeiou]y")) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        return name + "s";
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String className = getClassName();
        String base = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(base, "POST"), className + ".prototype.create");
        contract.addItem(new RestContractItem(base + "/:id", "PUT"), className + ".prototype.save");
        contract.addItem(new RestContractItem(base + "/:id", "DELETE"), className + ".prototype.remove");
        contract.addItem(new RestContractItem(base + "/:id", "GET"), className + ".findById");
        contract.addItem(new RestContractItem(base + "/findOne", "GET"), className + ".findOne");
        contract.addItem(new RestContractItem(base, "GET"), className + ".all");
        return contract;
    }

    /**
     * As the base class, and every value is also kept in the model's overflow; the id is kept as
     * a string.
     */
    @Override
    public T createObject(Map<String, ? extends Object> parameters) {
        T object = super.createObject(parameters);
        if (parameters != null) {
            object.overflow.putAll(parameters);
            if (parameters.get("id") != null) {
                object.setId(String.valueOf(parameters.get("id")));
            }
        }
        return object;
    }

    public void findById(Object id, ObjectCallback<T> callback) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", id);
        invokeStaticMethod("findById", parameters, new JsonObjectParser<>(this, callback));
    }

    public void findAll(ListCallback<T> callback) {
        invokeStaticMethod("all", null, new JsonArrayParser<>(this, callback));
    }
}

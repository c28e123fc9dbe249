/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies maps onto beans through their setters and reads beans back into maps through their
 * getters. Accessors marked @Transient are skipped.
 */
public class BeanUtil {

    private static final String TAG = "BeanUtil";

    /**
     * A new instance of the class (no-argument constructor) with the map copied onto it; a
     * VirtualObject also keeps the map as its creation parameters. A null map gives null.
     */
    public static <T> T objectFromMap(Map<String, ? extends Object> map, Class<T> type) {
        if (map == null) {
            return null;
        }
        T object = newInstance(type);
        if (object instanceof VirtualObject) {
            ((VirtualObject) object).setCreationParameters(map);
        }
        setProperties(object, map, true);
        return object;
    }

    /**
     * For each entry calls "set" + capitalised key. Among overloads the one that fits the value's
     * type best is chosen: the value's own type, then a numeric conversion, then text, then a bean
     * built from a map. Entries with no fitting setter are left out; a failing setter is logged.
     */
    public static void setProperties(Object object, Map<String, ? extends Object> properties, boolean includeSuperClasses) {
        if (object == null || properties == null) {
            return;
        }
        Method[] methods = includeSuperClasses ? object.getClass().getMethods() : object.getClass().getDeclaredMethods();
        for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.length() == 0) {
                continue;
            }
            String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            Method best = null;
            Object bestArg = null;
            int bestScore = 0;
            for (Method m : methods) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != 1 || m.isBridge()
                        || !Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())
                        || m.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                Class<?> type = m.getParameterTypes()[0];
                Object[] arg = new Object[1];
                int score = convert(entry.getValue(), type, arg);
                // Of two setters taking the value as it is, the narrower type wins (HashMap over Map).
                if (score > bestScore || (score == 4 && bestScore == 4
                        && best.getParameterTypes()[0].isAssignableFrom(type))) {
                    best = m;
                    bestArg = arg[0];
                    bestScore = score;
                }
            }
            if (best != null) {
                try {
                    best.setAccessible(true);
                    best.invoke(object, bestArg);
                } catch (Exception e) {
                    Log.w(TAG, "Cannot set " + key + " on " + object.getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Reads every public getter ("getX", or "isX" for booleans) without parameters into a
     * HashMap keyed by property name. With deepCopy, nested beans become maps and collections
     * become ArrayLists, so the result holds plain values only.
     */
    public static Map<String, Object> getProperties(Object object, boolean includeSuperClasses, boolean deepCopy) {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        Method[] methods = includeSuperClasses ? object.getClass().getMethods() : object.getClass().getDeclaredMethods();
        for (Method m : methods) {
            String name = m.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            } else {
                continue;
            }
            if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class || m.isBridge()
                    || !Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class || m.isAnnotationPresent(Transient.class)) {
                continue;
            }
            if (property.length() < 2 || !Character.isUpperCase(property.charAt(1))) {
                property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            }
            try {
                m.setAccessible(true);
                Object value = m.invoke(object);
                map.put(property, deepCopy ? copy(value) : value);
            } catch (Exception e) {
                Log.w(TAG, "Cannot read " + property + " of " + object.getClass().getName(), e);
            }
        }
        return map;
    }

    /**
     * Instance through the no-argument constructor, whatever its visibility.
     */
    public static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * True for values kept as they are: JDK, Android, Joda and org.json types.
     */
    static boolean isPlain(Object value) {
        String name = value.getClass().getName();
        return value.getClass().isPrimitive() || value.getClass().isArray() || value instanceof Enum
                || name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("org.joda.") || name.startsWith("org.json.");
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(copy(o));
            }
            return list;
        }
        if (value == null || isPlain(value)) {
            return value;
        }
        return getProperties(value, true, true);
    }

    /**
     * How well the value fits a parameter of the given type (0: not at all); the argument to pass
     * goes into out[0].
     */
    private static int convert(Object value, Class<?> type, Object[] out) {
        if (value == null) {
            out[0] = null;
            return type.isPrimitive() ? 0 : 1;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            out[0] = value;
            return type == Object.class ? 2 : 4;
        }
        try {
            if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
                out[0] = number((Number) value, boxed);
                return out[0] != null ? 3 : 0;
            }
            if (boxed == String.class && (value instanceof Number || value instanceof Boolean)) {
                out[0] = String.valueOf(value);
                return 2;
            }
            if (value instanceof String && boxed == Boolean.class) {
                out[0] = Boolean.valueOf((String) value);
                return 1;
            }
            if (value instanceof String && Number.class.isAssignableFrom(boxed)) {
                out[0] = number(Double.valueOf((String) value), boxed);
                return out[0] != null ? 1 : 0;
            }
            if (value instanceof Map && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())
                    && !type.isPrimitive() && !type.getName().startsWith("java.")) {
                out[0] = objectFromMap((Map<String, Object>) value, type);
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    private static Object number(Number n, Class<?> boxed) {
        if (boxed == Integer.class) return n.intValue();
        if (boxed == Long.class) return n.longValue();
        if (boxed == Double.class) return n.doubleValue();
        if (boxed == Float.class) return n.floatValue();
        if (boxed == Short.class) return n.shortValue();
        if (boxed == Byte.class) return n.byteValue();
        if (boxed == Number.class) return n;
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }
}

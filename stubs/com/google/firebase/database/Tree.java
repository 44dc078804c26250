// Stand-in for Firebase's Realtime Database (a local in-memory replacement): the data nodes, their
// order and their mapping to and from Java values and models.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A node is null (nothing stored), a String, Long, Double or Boolean leaf, or a non-empty TreeMap
 * of child nodes sorted by KEY_ORDER. Nodes are never changed once built, so snapshots share them.
 */
final class Tree {

    /** Keys that read as 32-bit integers first, numerically, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private Tree() {
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static String[] split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments.toArray(new String[0]);
    }

    static Object get(Object node, String path) {
        for (String key : split(path)) {
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of node with value at path[from..]; the untouched branches are shared. */
    @SuppressWarnings("unchecked")
    static Object with(Object node, String[] path, int from, Object value) {
        if (from == path.length) {
            return value;
        }
        TreeMap<String, Object> children = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        Object child = with(children.get(path[from]), path, from + 1, value);
        if (child == null) {
            children.remove(path[from]);
        } else {
            children.put(path[from], child);
        }
        return children.isEmpty() ? null : children;
    }

    /**
     * Order of orderByChild values: null, false, true, numbers, strings, then objects (equal among
     * themselves; ties are left in key order).
     */
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null || a instanceof Boolean || a instanceof TreeMap) {
            return rank;
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((String) a).compareTo((String) b);
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    /** The node for a value given to setValue: models through their getters and public fields. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) <= 9007199254740992d) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Every key becomes its String.valueOf text here, while Firebase throws a
                // DatabaseException for a Map whose keys are not Strings.
                put(children, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                put(children, Integer.toString(i), list.get(i));
            }
        } else {
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                if (getter.getParameterCount() == 0 && getter.getReturnType() != void.class
                        && (name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)
                        && getter.getDeclaringClass() != Object.class && included(getter)) {
                    put(children, propertyName(getter), invoke(getter, value));
                }
            }
            for (Field field : value.getClass().getFields()) {
                if (included(field) && !children.containsKey(propertyName(field))) {
                    put(children, propertyName(field), read(field, value));
                }
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void put(TreeMap<String, Object> children, String key, Object value) {
        Object node = toNode(value);
        if (node != null) {
            children.put(key, node);
        }
    }

    /** The plain Java value of a node: a List when the keys are "0".."n-1", else a Map, in order. */
    static Object toJava(Object node, List<String> order) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        TreeMap<?, ?> children = (TreeMap<?, ?>) node;
        Iterable<?> keys = order != null ? order : children.keySet();
        int index = 0;
        boolean list = true;
        for (Object key : keys) {
            // A List needs exactly the keys "0", "1", ... in that order here, so keys 0, 1 and 3
            // give a Map; Firebase makes a List, with null in each gap, when all keys are integers
            // and more than half of the indexes up to the largest hold values.
            list &= key.equals(Integer.toString(index++));
        }
        if (list) {
            List<Object> values = new ArrayList<>();
            for (Object key : keys) {
                values.add(toJava(children.get(key), null));
            }
            return values;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Object key : keys) {
            map.put((String) key, toJava(children.get(key), null));
        }
        return map;
    }

    /** The node converted to type: a leaf, List, Map or model (public no-argument constructor). */
    static Object convert(Object node, Type type) {
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] args = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {Object.class, Object.class};
        Class<?> boxed = box(raw);
        if (node == null) {
            return null;
        } else if (raw == Object.class) {
            return toJava(node, null);
        } else if (boxed == String.class || boxed == Boolean.class) {
            if (!boxed.isInstance(node)) {
                throw mismatch(node, raw);
            }
            return node;
        } else if (boxed == Integer.class || boxed == Long.class || boxed == Double.class || boxed == Float.class) {
            if (!(node instanceof Number)) {
                throw mismatch(node, raw);
            }
            Number number = (Number) node;
            if (boxed == Integer.class) {
                if (number.longValue() != number.intValue()) {
                    throw new DatabaseException("Numeric value out of 32-bit integer range: " + number);
                }
                return number.intValue();
            }
            return boxed == Long.class ? (Object) number.longValue()
                    : boxed == Double.class ? (Object) number.doubleValue() : (Object) number.floatValue();
        } else if (!(node instanceof TreeMap)) {
            throw mismatch(node, raw);
        }
        TreeMap<?, ?> children = (TreeMap<?, ?>) node;
        // Any map node fills a List with its child values in key order, whatever its keys are,
        // while Firebase throws when the stored data is a map that does not read as a list.
        if (raw.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object child : children.values()) {
                list.add(convert(child, args[0]));
            }
            return list;
        } else if (raw.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), args[1]));
            }
            return map;
        }
        return toModel(children, raw);
    }

    /** Stored keys go to setters, then public fields, by property name; others are ignored. */
    private static Object toModel(TreeMap<?, ?> data, Class<?> type) {
        Object model;
        try {
            model = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a public no-argument constructor", e);
        }
        Set<String> done = new HashSet<>();
        for (Method setter : type.getMethods()) {
            if (setter.getName().startsWith("set") && setter.getName().length() > 3 && setter.getParameterCount() == 1
                    && included(setter)) {
                String name = propertyName(setter);
                // A stored key with no matching setter or field is dropped without a word, where
                // Firebase logs a warning for it unless the class carries @IgnoreExtraProperties.
                Object node = data.get(name);
                if (node != null && done.add(name)) {
                    invoke(setter, model, convert(node, setter.getGenericParameterTypes()[0]));
                }
            }
        }
        for (Field field : type.getFields()) {
            String name = propertyName(field);
            Object node = data.get(name);
            if (included(field) && !Modifier.isFinal(field.getModifiers()) && node != null
                    && done.add(name)) {
                try {
                    field.set(model, convert(node, field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot set " + field, e);
                }
            }
        }
        return model;
    }

    private static boolean included(Method method) {
        return !Modifier.isStatic(method.getModifiers()) && !method.isBridge() && !method.isAnnotationPresent(Exclude.class);
    }

    private static boolean included(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isAnnotationPresent(Exclude.class);
    }

    /** @PropertyName, else the field name, or the accessor name without get/set/is, lower-cased up front. */
    private static String propertyName(Method method) {
        PropertyName annotation = method.getAnnotation(PropertyName.class);
        if (annotation != null) {
            return annotation.value();
        }
        char[] name = method.getName().substring(method.getName().startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < name.length && Character.isUpperCase(name[i]); i++) {
            name[i] = Character.toLowerCase(name[i]);
        }
        return new String(name);
    }

    private static String propertyName(Field field) {
        PropertyName annotation = field.getAnnotation(PropertyName.class);
        return annotation != null ? annotation.value() : field.getName();
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new DatabaseException("Exception in " + method, e.getCause());
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Cannot call " + method, e);
        }
    }

    private static Object read(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Cannot read " + field, e);
        }
    }

    private static Class<?> box(Class<?> type) {
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class
                : type == float.class ? Float.class : type == boolean.class ? Boolean.class : type;
    }

    private static DatabaseException mismatch(Object node, Class<?> type) {
        Object value = toJava(node, null);
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
    }
}

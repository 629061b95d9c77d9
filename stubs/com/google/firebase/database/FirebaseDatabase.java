/*
 * Stand-in for FirebaseDatabase of the Firebase Realtime Database (firebase-database), written for
 * this project because no registry here serves that library. It is not a client of any server: the
 * data is one in-memory tree (nested maps) kept for the life of the process and shared by every
 * DatabaseReference, so two players in one process see each other's writes. Nothing is stored on
 * disk or sent over the network, and no security rules apply (onCancelled is never called).
 *
 * Values are kept as the real database keeps them: String, Boolean, Long (any whole number),
 * Double, or a map of children; a null or empty value removes the node, and empty parents vanish
 * with it. Children are ordered by key, keys that are 32-bit integers first by number. Objects
 * with public fields or getters are stored as maps of those properties; lists are not supported.
 *
 * Value listeners get the current value when added and again after every write that changes the
 * value at their location; single-value listeners get the current value once. All events are posted
 * to the main thread through a Handler on Looper.getMainLooper(), as the real client delivers them,
 * and each snapshot is a copy taken at the moment of the change. clearAll() empties the tree and
 * drops every listener (for tests).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null)
                return ia.compareTo(ib);
            if (ia != null)
                return -1;
            if (ib != null)
                return 1;
            return a.compareTo(b);
        }
    };

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;
        boolean active = true;

        Registration(List<String> path, ValueEventListener listener, Object lastValue) {
            this.path = path;
            this.listener = listener;
            this.lastValue = lastValue;
        }
    }

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Stand-in only: empties the tree and drops every listener. */
    public static void clearAll() {
        FirebaseDatabase db = getInstance();
        synchronized (db) {
            db.root = null;
            for (Registration r : db.registrations)
                r.active = false;
            db.registrations.clear();
        }
    }

    synchronized void write(List<String> path, Object value) {
        Object node = toNode(value);
        root = put(root, path, 0, node);
        for (Registration r : registrations) {
            if (!isPrefix(r.path, path) && !isPrefix(path, r.path))
                continue;
            Object now = copyAt(r.path);
            if (!Objects.equals(now, r.lastValue)) {
                r.lastValue = now;
                deliver(r, now);
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean once) {
        Object now = copyAt(path);
        Registration r = new Registration(path, listener, now);
        if (!once)
            registrations.add(r);
        deliver(r, now);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private void deliver(final Registration r, Object value) {
        final DataSnapshot snapshot =
                new DataSnapshot(r.path.isEmpty() ? null : r.path.get(r.path.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r.active)
                    r.listener.onDataChange(snapshot);
            }
        });
    }

    private Object copyAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object current, List<String> path, int i, Object value) {
        if (i == path.size())
            return value;
        Map<String, Object> map = current instanceof Map
                ? (Map<String, Object>) current : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null)
            map.remove(key);
        else
            map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /** Turns a value given to setValue into the stored form (a fresh tree, never shared). */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15)
                return (long) d;
            return d;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String))
                    throw new DatabaseException("Map keys must be strings: " + e.getKey());
                String key = checkKey((String) e.getKey());
                Object child = toNode(e.getValue());
                if (child != null)
                    map.put(key, child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection || value.getClass().isArray())
            throw new DatabaseException("Lists are not supported by this stand-in");
        if (value instanceof Number || value instanceof Character || value instanceof Enum)
            throw new DatabaseException("Cannot store a value of " + value.getClass());
        return toNode(properties(value));
    }

    /** The public fields and getters of an object, by property name. */
    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        try {
            for (Field f : bean.getClass().getFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m))
                    map.put(f.getName(), f.get(bean));
            }
            for (Method method : bean.getClass().getMethods()) {
                String name = method.getName();
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || method.getDeclaringClass() == Object.class)
                    continue;
                String property = null;
                if (name.startsWith("get") && name.length() > 3)
                    property = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class)
                    property = name.substring(2);
                if (property != null)
                    map.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), method.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot read the properties of " + bean.getClass() + ": " + e);
        }
        return map;
    }

    static String checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[./#$\\[\\]].*"))
            throw new DatabaseException("Invalid Firebase Database key: \"" + key + "\"");
        return key;
    }

    private static Integer asInt(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

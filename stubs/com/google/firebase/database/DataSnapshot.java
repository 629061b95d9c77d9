/*
 * Stand-in for DataSnapshot of the Firebase Realtime Database (firebase-database), written for this
 * project: an unchangeable copy of one location of the FirebaseDatabase stand-in's tree, taken when
 * the event was raised. getValue() gives String, Boolean, Long, Double, a HashMap of the children
 * (a fresh copy each call) or null; getValue(Class) is not provided.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return plain(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            map.put((String) e.getKey(), plain(e.getValue()));
        return map;
    }
}

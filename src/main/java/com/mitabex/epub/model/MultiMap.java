/*
 * Maps each key to an ArrayList of values and creates an empty list on first use. Both get and add
 * create that entry, so a key that is only read still appears in keySet and makes isEmpty false.
 */
package com.mitabex.epub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
    private Map<K, ArrayList<V>> map = new HashMap<>();

    public ArrayList<V> get(K key) {
        if (!map.containsKey(key))
            map.put(key, new ArrayList<V>());

        return map.get(key);
    }

    public void add(K key, V val){
        if (!map.containsKey(key))
            map.put(key, new ArrayList<V>());

        map.get(key).add(val);
    }

    public Set<K> keySet(){
        return map.keySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}

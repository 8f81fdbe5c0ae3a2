package com.garderen.hpd.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose look-ups ignore the case of the key, while each key keeps the case it was first put
 * with (cached headers are sent back under those names).
 */
public class CaseInsensitiveMap<V> extends AbstractMap<String, V> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Entries under the names as first put. */
    private final Map<String, V> entries = new LinkedHashMap<String, V>();
    /** Lower-cased name to the name as first put. */
    private final Map<String, String> names = new HashMap<String, String>();

    private static String lower(Object key)
    {
        return key == null ? null : key.toString().toLowerCase();
    }

    public V put(String key, V value)
    {
        String name = names.get(lower(key));
        if (name == null) {
            name = key;
            names.put(lower(key), key);
        }
        return entries.put(name, value);
    }

    public V get(Object key)
    {
        String name = names.get(lower(key));
        return name == null ? null : entries.get(name);
    }

    public boolean containsKey(Object key)
    {
        return names.containsKey(lower(key));
    }

    public V remove(Object key)
    {
        String name = names.remove(lower(key));
        return name == null ? null : entries.remove(name);
    }

    public void clear()
    {
        names.clear();
        entries.clear();
    }

    /** Read-only view: changes go through put and remove, which keep both maps in step. */
    public Set<Map.Entry<String, V>> entrySet()
    {
        return Collections.unmodifiableMap(entries).entrySet();
    }
}

package weblogic.utils.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A thread-safe Map whose keys are held weakly: an entry goes once its key is otherwise
 * unreachable.
 */
public class ConcurrentWeakHashMap<K, V> extends AbstractMap<K, V> {
    /**
     * Every get and put locks this one map. Entries vanish once their keys are collected, so the
     * size can shrink without any removal.
     */
    private final Map<K, V> map = Collections.synchronizedMap(new WeakHashMap<K, V>());

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}

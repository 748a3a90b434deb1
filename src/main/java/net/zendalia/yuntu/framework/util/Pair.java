/*
 * Key/value holder with no setters whose constructor rejects null for either part, with equality
 * and hash based on the key alone.
 */
package net.zendalia.yuntu.framework.util;

public class Pair<K, V> {

    private K mKey;
    private V mValue;

    public Pair(K key, V value) {
        if (key == null || value == null) {
            throw new IllegalArgumentException();
        }
        mKey = key;
        mValue = value;
    }

    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (Pair.class.isInstance(o)) {
            @SuppressWarnings("unchecked")
            Pair<K, V> pair = (Pair<K, V>) o;
            // The value is ignored: new Pair(1, "a") equals new Pair(1, "b"), and both hash like
            // 1.
            if (this == o || mKey.equals(pair.mKey)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

}

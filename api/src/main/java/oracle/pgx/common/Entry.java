/*
 * Mutable key/value pair that Jackson reads as a json object rather than an array; the no-argument
 * constructor lets Jackson build it before filling the fields.
 */
package oracle.pgx.common;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Map;

/**
 * Key/value pair as read from a remote page, json {@code {"key": .., "value": ..}}.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public class Entry<K, V> implements Map.Entry<K, V> {

    private K key;
    private V value;

    public Entry() {
    }

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        // Returns the replaced value, as Map.Entry requires.
        V old = this.value;
        this.value = value;
        return old;
    }
}

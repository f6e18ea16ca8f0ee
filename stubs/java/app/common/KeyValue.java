// Stand-in: part of the emulator detector that MainActivity's constructor uses (no registry serves it).
package app.common;

/**
 * A system property name (key) and the text its value must contain (value); a null value means
 * that any value counts.
 */
public class KeyValue {
    public final Object key;
    public final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}

/*
 * Keeps named attributes in a local concurrent map and falls back to an optional parent holder on
 * reads. Writes only ever change the local map, so a parent's values can be shadowed but never
 * modified here.
 */
package ch.soltelin.sense;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.util.Args;

public class AttributeStore implements AttributeHolder {

    private final AttributeHolder parent;
    private final Map<String, Object> attributes;

    public AttributeStore() {
        this(null);
    }

    public AttributeStore(AttributeHolder parent) {
        this.attributes = new ConcurrentHashMap<String, Object>();
        this.parent = parent;
    }

    @Override
    public Object getAttribute(String id) {
        Args.notNull(id, "Id");
        // A missing local entry and a stored null look the same, so either one falls through to
        // the parent.
        Object obj = attributes.get(id);
        if (obj == null && parent != null) {
            obj = parent.getAttribute(id);
        }
        return obj;
    }

    @Override
    public void setAttribute(final String id, final Object obj) {
        Args.notNull(id, "Id");
        // ConcurrentHashMap rejects null values, so passing null removes the local entry instead.
        if (obj != null) {
            attributes.put(id, obj);
        } else {
            attributes.remove(id);
        }
    }

    @Override
    public String toString() {
        // Only local entries are printed, not the parent's.
        return attributes.toString();
    }
}

/*
 * Interface for reading and writing named attribute values.
 */
package ch.soltelin.sense;

public interface AttributeHolder {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}

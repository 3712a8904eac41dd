package ch.soltelin.sense;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

/**
 * Java serialization of the stored objects; a failed read throws DeserializationException.
 */
public class ObjectSerializer extends SerializationUtils {

    public static <T> T deserialize(byte[] data) {
        try {
            // SerializationException is rethrown as DeserializationException. T is unchecked, so a
            // wrong target type fails with ClassCastException at the caller.
            return SerializationUtils.deserialize(data);
        } catch (SerializationException e) {
            throw new DeserializationException(e);
        }
    }
}

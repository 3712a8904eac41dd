package ch.soltelin.sense;

/**
 * Hash utility functions. Intended for use in {@link Object#hashCode()}
 * and {@link Object#equals(Object)} methods.
 */
public final class HashUtils {

    /**
     * Combine hashes.
     * @param hash1 the previous hash
     * @param hash2 the hash to add
     * @return the combined hash
     */
    public static int combineHash(final int hash1, final int hash2) {
        int result = hash1;
        // Overflow wraps silently, and order matters: combineHash(1, 2) is 39 while combineHash(2,
        // 1) is 75.
        result = (result * 37) + hash2;
        return result;
    }

    /**
     * Compute the hash for the (usually non-primitive) value
     * using its {@link Object#hashCode()} and then add it
     * to the current hash.
     * @param hash existing hash
     * @param value used to compute hash to add
     * @return combined hash
     */
    public static int combineHashValue(final int hash, final Object value) {
        // Null contributes 0, the same as a value whose hashCode is 0.
        return combineHash(hash, value != null ? value.hashCode() : 0);
    }

    /**
     * Compare two objects for equality.
     * If both are null, true is returned. If both are not null
     * {@link Object#equals(Object)} is called on one of the objects.
     * @param object1 first object to compare, may be null
     * @param object2 second object to compare, may be null
     * @return true if both objects are equal
     */
    public static boolean equalObjects(final Object object1, final Object object2) {
        // Only object1's equals is called, so an asymmetric equals makes the result depend on
        // argument order.
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * Compare two arrays for equality by iterating over each element.
     * If both are null, true is returned. Arrays of different length are not equal.
     * @param array1 first array to compare, may be null
     * @param array2 second array to compare, may be null
     * @return true if both arrays are equal
     */
    public static boolean equalArrays(final Object[] array1, final Object[] array2) {
        if (array1 == null) return array2 == null;
        if (array2 == null || array1.length != array2.length) return false;
        for (int i = 0; i < array1.length; ++i) {
            // Elements use equals, not recursion, so nested arrays compare by identity.
            if (!equalObjects(array1[i], array2[i]))
                return false;
        }
        return true;
    }


}

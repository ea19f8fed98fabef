// Stand-in for HoloEverywhere's org.holoeverywhere.util.ArrayUtils (not served by any registry).
package org.holoeverywhere.util;

import java.lang.reflect.Array;

public class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * Returns a new array of the given component type holding the array's elements and then the
     * element; a null array counts as empty.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] appendElement(Class<T> kind, T[] array, T element) {
        final int length = array == null ? 0 : array.length;
        T[] result = (T[]) Array.newInstance(kind, length + 1);
        if (length > 0) {
            System.arraycopy(array, 0, result, 0, length);
        }
        result[length] = element;
        return result;
    }
}

/*
 * Null fallbacks and list joining for any element type.
 */
package app.util;

import java.util.List;

public class ObjectUtil {


    public static <T> T firstNonNull(T sourceObject, T fallbackObject) {
        return firstNonNullOf3(sourceObject, fallbackObject, null);
    }

    /**
     * Returns the first non-null of the three, or fallbackObject2 even when it is null.
     * firstNonNull passes null there, so two nulls give null.
     */
    public static <T> T firstNonNullOf3(T sourceObject, T fallbackObject, T fallbackObject2) {

        T safeObject = sourceObject;

        if (sourceObject == null) {

            if (fallbackObject != null) {
                safeObject = fallbackObject;
            } else {
                safeObject = fallbackObject2;
            }
        }

        return safeObject;
    }


    public static <T> String joinList(String delimiter, List<T> list) {

        String joined = "";

        // A null list gives an empty string. Otherwise each item's string form and the delimiter
        // are appended, and the last delimiter is cut off, so [1, 2] with "," gives "1,2".
        if (list != null) {

            for (T item : list) {
                joined += item + delimiter;
            }

            if (!joined.isEmpty()) {
                joined = joined.substring(0, joined.length() - delimiter.length());
            }
        }

        return joined;
    }


} // class

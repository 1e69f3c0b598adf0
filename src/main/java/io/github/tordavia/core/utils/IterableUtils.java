/*
 * Copies any Iterable into a new ArrayList.
 */
package io.github.tordavia.core.utils;

import java.util.ArrayList;
import java.util.List;

public final class IterableUtils {

    private IterableUtils() {
    }

    /**
     * The result keeps the iteration order. A null iterable fails with NullPointerException at
     * forEach.
     */
    public static <T> List<T> toList(Iterable<T> iterable) {
        List<T> list = new ArrayList<>();
        iterable.forEach(list::add);
        return list;
    }
}

package com.melrivex.common.basic.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtil {
    private ListUtil() {
    }

    /**
     * A new mutable list of the items.
     */
    @SafeVarargs
    public static <T> List<T> toList(T... items) {
        List<T> list = new ArrayList<T>();
        if (items != null) {
            Collections.addAll(list, items);
        }
        return list;
    }

    /**
     * A new mutable list of what the iterable holds.
     */
    public static <T> List<T> toList(Iterable<T> items) {
        List<T> list = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Appends in the given order; a null array adds nothing, but a null list throws.
     */
    @SafeVarargs
    public static <T> void addItems(List<T> list, T... items) {
        if (items != null) {
            Collections.addAll(list, items);
        }
    }

    /**
     * Sets the item at index; a list shorter than that is first padded with filler.
     */
    public static <T> void setItem(List<T> list, int index, T item, T filler) {
        // Pads while size <= index: index 3 on a list of one item adds filler at 1, 2 and 3, then
        // set replaces the one at 3. A negative index throws from set.
        while (list.size() <= index) {
            list.add(filler);
        }
        list.set(index, item);
    }
}

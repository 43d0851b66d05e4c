package com.briratec.app.android.datastructures;

import java.util.ArrayList;

/**
 * ArrayList kept in ascending compareTo order: add(E) inserts after every element that is not
 * greater, so equal elements keep their insertion order.
 */
public class SortedArrayList<E extends Comparable<? super E>> extends ArrayList<E> {

    @Override
    public boolean add(E element) {
        int index = size();
        while (index > 0 && get(index - 1).compareTo(element) > 0) {
            index--;
        }
        super.add(index, element);
        return true;
    }
}

/*
 * Sorts a copy of the list by name in natural String order and leaves the input as it was. Upper
 * case sorts first, so "Pear" comes before "apple".
 */
package com.dranevo.example;

import com.dranevo.simple.transform.Transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortByName implements Transform<List<Item>> {

    @Override
    public List<Item> transform(List<Item> items) {
        List<Item> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return sorted;
    }
}

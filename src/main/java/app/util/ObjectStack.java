/*
 * Last-in-first-out stack over an ArrayList, pushing and popping at the list's end; pop on an
 * empty stack throws.
 */
package app.util;

import java.util.ArrayList;

public class ObjectStack<T> {
    private ArrayList<T> items;

    public ObjectStack(int startingCapacity) {
        items = new ArrayList<>(startingCapacity);
    }

    public void push(T item) {
        items.add(item);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public T pop() {
        return items.remove(items.size() - 1);
    }

}

// Stand-in for Minecraft's net.minecraft.util.collection.DefaultedList (intermediary class_2371).
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A fixed-size list pre-filled with a default value. */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> items;

    private class_2371(List<E> items) {
        this.items = items;
    }

    /** ofSize */
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, defaultValue)));
    }

    @Override
    public E get(int index) { return items.get(index); }

    /**
     * A null element is accepted in this stub, unlike vanilla, and clear() throws instead of
     * refilling the default.
     */
    @Override
    public E set(int index, E element) { return items.set(index, element); }

    @Override
    public int size() { return items.size(); }
}

// Stand-in for Minecraft's net.minecraft.nbt.NbtList (intermediary class_2499).
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** NBT list: a java.util.List of elements that all share one type, as in vanilla. */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    @Override
    public byte method_10711() { return LIST; }

    /** getHeldType: the element type, 0 while empty. */
    public byte method_10601() { return items.isEmpty() ? 0 : items.get(0).method_10711(); }

    @Override
    public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 e : items) copy.items.add(e.method_10707());
        return copy;
    }

    /** getCompound(index): the element when it is a compound, else a new empty one. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof class_2487 c ? c : new class_2487();
    }

    @Override
    public class_2520 get(int index) { return items.get(index); }

    @Override
    public int size() { return items.size(); }

    @Override
    public class_2520 set(int index, class_2520 e) {
        check(e, 1);
        return items.set(index, e);
    }

    @Override
    public void add(int index, class_2520 e) {
        check(e, 0);
        items.add(index, e);
    }

    @Override
    public class_2520 remove(int index) { return items.remove(index); }

    // vanilla refuses elements of another type than the ones already held
    private void check(class_2520 e, int others) {
        if (items.size() > others && e.method_10711() != method_10601()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + e.method_10711() + " to list of " + method_10601());
        }
    }

    /** Host: writes the element type, the size and the payloads. */
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(method_10601());
        out.writeInt(items.size());
        for (class_2520 e : items) e.write(out);
    }

    /** Host: reads a list written by write. */
    public static class_2499 read(DataInput in) throws IOException {
        byte type = in.readByte();
        class_2499 list = new class_2499();
        for (int i = in.readInt(); i > 0; i--) list.items.add(class_2520.read(type, in));
        return list;
    }
}

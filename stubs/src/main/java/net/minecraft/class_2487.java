// Stand-in for Minecraft's net.minecraft.nbt.NbtCompound (intermediary class_2487).
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** NBT compound: string keys to elements, with vanilla's defaults for missing or mistyped keys. */
public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new HashMap<>();

    @Override
    public byte method_10711() { return COMPOUND; }

    @Override
    public class_2487 method_10707() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    /** getKeys */
    public Set<String> method_10541() { return entries.keySet(); }

    /** contains */
    public boolean method_10545(String key) { return entries.containsKey(key); }

    /** get */
    public class_2520 method_10580(String key) { return entries.get(key); }

    /** put */
    public class_2520 method_10566(String key, class_2520 element) { return entries.put(key, element); }

    /** remove */
    public void method_10551(String key) { entries.remove(key); }

    /** putInt */
    public void method_10569(String key, int v) { entries.put(key, new Value(INT, v)); }

    /** putLong */
    public void method_10544(String key, long v) { entries.put(key, new Value(LONG, v)); }

    /** putFloat */
    public void method_10548(String key, float v) { entries.put(key, new Value(FLOAT, v)); }

    /** putBoolean: stored as a byte, as vanilla. */
    public void method_10556(String key, boolean v) { entries.put(key, new Value(BYTE, (byte) (v ? 1 : 0))); }

    /** putString */
    public void method_10582(String key, String v) { entries.put(key, new Value(STRING, v)); }

    /** putUuid: four ints, as vanilla. */
    public void method_25927(String key, UUID v) {
        long m = v.getMostSignificantBits(), l = v.getLeastSignificantBits();
        entries.put(key, new Value(INT_ARRAY, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    private Number number(String key) {
        return entries.get(key) instanceof Value v && v.value() instanceof Number n ? n : 0;
    }

    /** getInt: 0 when missing. */
    public int method_10550(String key) { return number(key).intValue(); }

    /** getLong: 0 when missing. */
    public long method_10537(String key) { return number(key).longValue(); }

    /** getFloat: 0 when missing. */
    public float method_10583(String key) { return number(key).floatValue(); }

    /** getBoolean: false when missing. */
    public boolean method_10577(String key) { return number(key).byteValue() != 0; }

    /** getString: "" when missing or not a string. */
    public String method_10558(String key) {
        return entries.get(key) instanceof Value v && v.value() instanceof String s ? s : "";
    }

    /** getCompound: the stored compound, or a new empty one. */
    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList: the stored list when its elements have that type (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        return entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.method_10601() == type) ? l : new class_2499();
    }

    /** getUuid: throws like vanilla when the key does not hold a UUID. */
    public UUID method_25926(String key) {
        if (!(entries.get(key) instanceof Value v && v.value() instanceof int[] a && a.length == 4)) {
            throw new IllegalArgumentException("Expected UUID-Tag at " + key + ", found " + entries.get(key));
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** Host: writes the entries (type, key, payload) and an end byte 0. */
    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            out.writeByte(e.getValue().method_10711());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /** Host: reads a compound written by write. */
    public static class_2487 read(DataInput in) throws IOException {
        class_2487 c = new class_2487();
        for (byte type; (type = in.readByte()) != 0; ) {
            String key = in.readUTF();
            c.entries.put(key, class_2520.read(type, in));
        }
        return c;
    }

    /** Host: saves a compound to a file (binary, see write). */
    public static void writeFile(class_2487 nbt, Path file) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            nbt.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: loads a compound saved by writeFile; an empty compound when the file does not exist. */
    public static class_2487 readFile(Path file) {
        if (!Files.exists(file)) return new class_2487();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && entries.equals(c.entries);
    }

    @Override
    public int hashCode() { return entries.hashCode(); }

    /** SNBT-style text. */
    @Override
    public String toString() {
        return entries.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue())
            .collect(Collectors.joining(",", "{", "}"));
    }
}

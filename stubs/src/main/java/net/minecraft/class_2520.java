// Stand-in for Minecraft's net.minecraft.nbt.NbtElement (intermediary class_2520).
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/** An NBT value (compound, list or scalar) that writes itself in a binary form close to vanilla's. */
public interface class_2520 {
    byte BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11;

    /** getType: the vanilla type id (10 = compound, 9 = list, ...). */
    byte method_10711();

    /** copy: a deep copy. */
    class_2520 method_10707();

    /** Host: writes the payload (without its type byte); read(type, in) reads it back. */
    void write(DataOutput out) throws IOException;

    /** Host: reads a payload of the given type, as written by write. */
    static class_2520 read(byte type, DataInput in) throws IOException {
        switch (type) {
            case COMPOUND: return class_2487.read(in);
            case LIST: return class_2499.read(in);
            case BYTE: return new Value(type, in.readByte());
            case INT: return new Value(type, in.readInt());
            case LONG: return new Value(type, in.readLong());
            case FLOAT: return new Value(type, in.readFloat());
            case DOUBLE: return new Value(type, in.readDouble());
            case STRING:
                byte[] utf8 = new byte[in.readInt()];
                in.readFully(utf8);
                return new Value(type, new String(utf8, StandardCharsets.UTF_8));
            case INT_ARRAY:
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new Value(type, a);
            default: throw new IOException("unknown NBT type " + type);
        }
    }

    /** A scalar NBT value (byte, int, long, float, double, string or int array); vanilla has a class per type. */
    record Value(byte type, Object value) implements class_2520 {
        @Override
        public byte method_10711() { return type; }

        @Override
        public class_2520 method_10707() {
            return type == INT_ARRAY ? new Value(type, ((int[]) value).clone()) : this;
        }

        @Override
        public void write(DataOutput out) throws IOException {
            switch (type) {
                case BYTE -> out.writeByte((Byte) value);
                case INT -> out.writeInt((Integer) value);
                case LONG -> out.writeLong((Long) value);
                case FLOAT -> out.writeFloat((Float) value);
                case DOUBLE -> out.writeDouble((Double) value);
                case STRING -> { // length-prefixed, so no 64 KB limit as with writeUTF
                    byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
                    out.writeInt(utf8.length);
                    out.write(utf8);
                }
                default -> {
                    int[] a = (int[]) value;
                    out.writeInt(a.length);
                    for (int i : a) out.writeInt(i);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Value v && type == v.type && Objects.deepEquals(value, v.value);
        }

        @Override
        public int hashCode() {
            return type == INT_ARRAY ? Arrays.hashCode((int[]) value) : value.hashCode();
        }

        /** SNBT-style text, as vanilla's toString. */
        @Override
        public String toString() {
            return switch (type) {
                case BYTE -> value + "b";
                case LONG -> value + "L";
                case FLOAT -> value + "f";
                case DOUBLE -> value + "d";
                case STRING -> '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
                case INT_ARRAY -> Arrays.stream((int[]) value).mapToObj(String::valueOf)
                    .collect(Collectors.joining(",", "[I;", "]"));
                default -> String.valueOf(value);
            };
        }
    }
}

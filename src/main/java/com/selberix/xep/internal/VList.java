/*
 * Encodes values as type-tagged, length-prefixed items in one growable byte array, and decodes
 * them in the same order. append writes at length and grows the array. getObject reads from
 * position, which only reset rewinds. reset with bytes adopts that array itself as the backing
 * store rather than copying it.
 */
package com.selberix.xep.internal;

import com.selberix.xep.XEPException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The list that requests and replies are written in. Each item is a type byte, a 4-byte
 * little-endian length and its bytes. Items are read back in the order they were appended.
 */
public class VList {

    private static final byte NULL = 0, STRING = 1, LONG = 2, DOUBLE = 3, BYTES = 4;

    /**
     * Starts at 64 bytes and is replaced by a larger copy when an append would overflow it.
     */
    private byte[] data = new byte[64];
    private int length;
    private int position;

    /** Empties the list for writing, or, given bytes, makes it read them from the start. */
    public void reset(byte[] bytes) {
        if (bytes != null) {
            data = bytes;
        }
        // reset(null) keeps the current array, so its capacity is reused for the next writes.
        length = bytes == null ? 0 : bytes.length;
        position = 0;
    }

    public void append(Object o) {
        byte type;
        byte[] b;
        if (o == null) {
            type = NULL;
            b = new byte[0];
        } else if (o instanceof String s) {
            type = STRING;
            b = s.getBytes(StandardCharsets.UTF_8);
        } else if (o instanceof Integer || o instanceof Long) {
            type = LONG;
            b = littleEndian(new byte[8], 0, 8).putLong(((Number) o).longValue()).array();
        } else if (o instanceof Double d) {
            type = DOUBLE;
            b = littleEndian(new byte[8], 0, 8).putDouble(d).array();
        } else if (o instanceof byte[] bytes) {
            type = BYTES;
            b = bytes;
        } else {
            // Any other type, such as Float or Boolean, is rejected.
            throw new XEPException("Cannot send a " + o.getClass().getName());
        }
        if (length + 5 + b.length > data.length) {
            // Grows to double the size or to exactly the size needed, whichever is larger. With
            // length 60 in 64 bytes, appending "abc" needs 68, so the array grows to 128.
            data = Arrays.copyOf(data, Math.max(2 * data.length, length + 5 + b.length));
        }
        data[length] = type;
        write4ByteInt(data, length + 1, b.length);
        System.arraycopy(b, 0, data, length + 5, b.length);
        length += 5 + b.length;
    }

    public Object getObject() {
        byte type = data[position];
        int start = position + 5;
        int n = littleEndian(data, position + 1, 4).getInt();
        // Position moves past the whole item before decoding, so the next call starts at the
        // following type byte.
        position = start + n;
        ByteBuffer item = littleEndian(data, start, n);
        switch (type) {
            case NULL: return null;
            case STRING: return new String(data, start, n, StandardCharsets.UTF_8);
            case LONG: return item.getLong();
            case DOUBLE: return item.getDouble();
            // BYTES, and any unknown type code, come back as a copy, so changes by the caller
            // leave the list's bytes alone.
            default: return Arrays.copyOfRange(data, start, start + n);
        }
    }

    public String getString() {
        return (String) getObject();
    }

    public long getLong() {
        // An item that is not LONG throws ClassCastException, and a NULL item throws
        // NullPointerException on unboxing.
        return (Long) getObject();
    }

    public int getLength() {
        return length;
    }

    /** The backing array: its first getLength() bytes are the list. */
    public byte[] getData() {
        return data;
    }

    /**
     * Trimmed to length, unlike getData, whose array may be longer than the list.
     */
    public byte[] copyData() {
        return Arrays.copyOf(data, length);
    }

    public static void write4ByteInt(byte[] b, int slot, int i) {
        littleEndian(b, slot, 4).putInt(i);
    }

    private static ByteBuffer littleEndian(byte[] b, int offset, int size) {
        return ByteBuffer.wrap(b, offset, size).order(ByteOrder.LITTLE_ENDIAN);
    }
}

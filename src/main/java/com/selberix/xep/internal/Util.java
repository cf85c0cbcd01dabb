/*
 * Sends persistence requests over a CacheConnection by framing each one in a single static byte
 * buffer: a 14-byte header written by writeHeader, then a payload starting at offset 14. Each
 * public remote method builds its payload, writes the header with an operation code, and passes
 * the buffer and payload length to xepCall, xepCallReturn or xepCallError. The payload is a global
 * reference such as ^Class(id), raw record bytes, or a parameter list encoded through VList by
 * writeParameters. Replies are decoded through VList by asString or asObject. The buffer stays
 * null until initBuffer runs, so initBuffer must be called before any remote method; callApiXEP
 * and loadClass add error checking and chunking on top of the persister's function call.
 */
package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;

import java.util.List;

final public class Util {

    /**
     * Shared by every connection and thread; it is only touched while holding the Util.class lock,
     * which both initBuffer (a static synchronized method) and the synchronized blocks take.
     */
    private static byte[] buffer;

    /**
     * Allocates the buffer on the first call only; later calls find it non-null and do nothing, so
     * existing contents are kept.
     */
    public static synchronized void initBuffer() {
        if (buffer == null) {
            buffer = new byte[500000000];
            buffer[12] = 88;
        }
    }

    /**
     * Stores raw record bytes under a caller-built global with operation 'S'. For example, a
     * 6-byte global with 20 bytes of data gives messageLength 26, filling bytes 14 to 39. The
     * length sent excludes the 14-byte header.
     */
    public static void remoteStore(CacheConnection jdbcConnection, byte[] global, int globalLength, byte[] data, int dataLength) {
        // The payload, the header and the send all happen under one lock for every connection,
        // as they all share the buffer. That way one message's bytes are written and sent within
        // a single lock.
        synchronized (Util.class) {
            int messageLength = globalLength + dataLength;
            System.arraycopy(global, 0, buffer, 14, globalLength);
            System.arraycopy(data, 0, buffer, 14 + globalLength, dataLength);
            writeHeader((byte)'S', messageLength, globalLength, dataLength);
            try {
                jdbcConnection.xepCall(buffer, messageLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Uses the same layout as the byte[] overload, but builds the global as ^className(id) with
     * the platform default charset and sends it with operation 'I'.
     */
    public static void remoteStore(CacheConnection jdbcConnection, String className, String id, byte[] data, int dataLength) {
        synchronized (Util.class) {
            byte[] global = ('^' + className + '(' + id + ')').getBytes();
            int globalLength = global.length;
            int messageLength = globalLength + dataLength;
            System.arraycopy(global, 0, buffer, 14, globalLength);
            System.arraycopy(data, 0, buffer, 14 + globalLength, dataLength);
            writeHeader((byte)'I', messageLength, globalLength, dataLength);
            try {
                jdbcConnection.xepCall(buffer, messageLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Encodes a leading 4, then className, oid, pos and value, and sends them as 'F' with function
     * number 8. That is the same number remoteMethod uses for "UpdateObject". The reply is decoded
     * as a string.
     */
    public static String remoteUpdate(CacheConnection jdbcConnection, EventPersister eventPersister, String className, String oid, int pos, byte[] value) {
        String response;
        VList updateData = eventPersister.getList();
        updateData.append(4);
        updateData.append(className);
        updateData.append(oid);
        updateData.append(pos);
        updateData.append(value);
        int messageLength = updateData.getLength();
        synchronized (Util.class) {
            writeHeader((byte)'F', messageLength, 8, 0);
            // The copy runs before recycleList, so the list's bytes are in the buffer before the
            // list goes back to the persister.
            System.arraycopy(updateData.getData(), 0, buffer, 14, messageLength);
            eventPersister.recycleList(updateData);
            try {
                response = asString(eventPersister, jdbcConnection.xepCallReturn(buffer, messageLength));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
        return response;
    }

    /**
     * Returns the reply bytes exactly as received, without decoding them through VList.
     */
    public static byte[] remoteGetObject(CacheConnection jdbcConnection, String className, String oid) {
        byte[] data;
        synchronized (Util.class) {
            byte[] global = ('^' + className + '(' + oid + ')').getBytes();
            System.arraycopy(global, 0, buffer, 14, global.length);
            // For 'O' and 'E' the global is the whole payload, so the message and global lengths
            // are equal and the data length is 0.
            writeHeader((byte)'O', global.length, global.length, 0);
            try {
                data = jdbcConnection.xepCallReturn(buffer, global.length);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
        return data;
    }

    public static boolean remoteExists(CacheConnection jdbcConnection, String className, String id) {
        boolean b;
        synchronized (Util.class) {
            byte[] global = ('^' + className + '(' + id + ')').getBytes();
            System.arraycopy(global, 0, buffer, 14, global.length);
            writeHeader((byte)'E', global.length, global.length, 0);
            try {
                // A status of 1 from the server means the object exists; any other value yields
                // false.
                b = jdbcConnection.xepCallError(buffer, global.length) == 1;
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
        return b;
    }

    public static Object remoteFunction(CacheConnection jdbcConnection, EventPersister eventPersister, String className, String functionName, Object[] vals) {
        // "%apiXEP" routes the call to remoteMethod, with className carrying the XEP function
        // name; the result is then that method's String reply.
        if (functionName.equals("%apiXEP")) {
            return remoteMethod(jdbcConnection, eventPersister, className, vals);
        } else {
            Object val;
            synchronized (Util.class) {
                byte data[] = writeParameters(eventPersister, className, functionName, vals);
                int dataLength = data.length;
                // The second header int tells apart the call kinds that share 'M': 0 is a
                // procedure, 1 a function with a result, 2 a void class method and 3 a class
                // method with a result.
                writeHeader((byte) 'M', dataLength, 1, 0);
                System.arraycopy(data, 0, buffer, 14, dataLength);
                try {
                    val = asObject(eventPersister, jdbcConnection.xepCallReturn(buffer, dataLength));
                } catch (Exception ex) {
                    throw new XEPException(ex);
                }
            }
            return val;
        }
    }

    public static void remoteProcedure(CacheConnection jdbcConnection, EventPersister eventPersister, String className, String procedureName, Object[] vals) {
        synchronized (Util.class) {
            byte[] data = writeParameters(eventPersister, className, procedureName, vals);
            int dataLength = data.length;
            writeHeader((byte) 'M', dataLength, 0, 0);
            System.arraycopy(data, 0, buffer, 14, dataLength);
            try {
                jdbcConnection.xepCall(buffer, dataLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Maps the name to a function number from 1 to 14 in the header's second int. An unknown name
     * throws after the parameters are encoded but before anything is sent. The payload holds only
     * the argument count and the arguments, with no class or routine name.
     */
    public static String remoteMethod(CacheConnection jdbcConnection, EventPersister eventPersister, String functionName, Object[] vals) {
        String response;
        synchronized (Util.class) {
            byte data[] = writeParameters(eventPersister, vals);
            int dataLength = data.length;
            if (functionName.equals("Handshake")) {
                writeHeader((byte) 'F', dataLength, 1, 0);
            } else if (functionName.equals("GetMetaData")) {
                writeHeader((byte) 'F', dataLength, 2, 0);
            } else if (functionName.equals("CompareTimestamp")) {
                writeHeader((byte) 'F', dataLength, 3, 0);
            } else if (functionName.equals("LoadClass")) {
                writeHeader((byte) 'F', dataLength, 4, 0);
            } else if (functionName.equals("Compile")) {
                writeHeader((byte) 'F', dataLength, 5, 0);
            } else if (functionName.equals("DeleteClass")) {
                writeHeader((byte) 'F', dataLength, 6, 0);
            } else if (functionName.equals("DeleteObject")) {
                writeHeader((byte) 'F', dataLength, 7, 0);
            } else if (functionName.equals("UpdateObject")) {
                writeHeader((byte) 'F', dataLength, 8, 0);
            } else if (functionName.equals("DeleteExtent")) {
                writeHeader((byte) 'F', dataLength, 9, 0);
            } else if (functionName.equals("IsExtentEmpty")) {
                writeHeader((byte) 'F', dataLength, 10, 0);
            } else if (functionName.equals("CleanUpExtent")) {
                writeHeader((byte) 'F', dataLength, 11, 0);
            } else if (functionName.equals("StartIndexing")) {
                writeHeader((byte) 'F', dataLength, 12, 0);
            } else if (functionName.equals("StopIndexing")) {
                writeHeader((byte) 'F', dataLength, 13, 0);
            } else if (functionName.equals("WaitForIndexing")) {
                writeHeader((byte) 'F', dataLength, 14, 0);
            } else {
                throw new RuntimeException("Unknown XEP function.");
            }
            System.arraycopy(data, 0, buffer, 14, dataLength);
            try {
                response = asString(eventPersister, jdbcConnection.xepCallReturn(buffer, dataLength));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
        return response;
    }

    // Little-endian 32-bit write into the shared buffer.
    private static void write4ByteInt(int slot, int i) {
        // For example, 26 becomes the bytes 26, 0, 0, 0 at slot through slot+3.
        buffer[slot] = (byte)i;
        buffer[slot+1] = (byte)(i >> 8);
        buffer[slot+2] = (byte)(i >> 16);
        buffer[slot+3] = (byte)(i >> 24);
    }

    // Header: three 4-byte ints at 0, 4 and 8, the operation code at 13; payload starts at 14.
    private static void writeHeader(byte operationCode, int messageLength, int globalLength, int dataLength) {
        buffer[13] = operationCode;
        write4ByteInt(0, messageLength);
        write4ByteInt(4, globalLength);
        write4ByteInt(8, dataLength);
    }

    /**
     * Wraps the reply in a persister-supplied VList, reads one string, and returns the list to the
     * persister before handing back the value.
     */
    private static String asString(EventPersister persister, byte[] data) {
        VList l = persister.getList(data);
        String s = l.getString();
        persister.recycleList(l);
        return s;
    }

    private static Object asObject(EventPersister persister, byte[] data) {
        VList l = persister.getList(data);
        Object o = l.getObject();
        persister.recycleList(l);
        return o;
    }

    /**
     * Encodes className, routineName, the argument count and then each argument. A null array and
     * an empty array both encode a count of 0. copyData takes the bytes out so the list can be
     * recycled.
     */
    private static byte[] writeParameters(EventPersister persister, String className, String routineName, Object[] vals) {
        VList list = persister.getList();
        list.append(className);
        list.append(routineName);
        if (vals == null || vals.length < 1) {
            list.append(0);
        } else {
            list.append(vals.length);
            for (int i = 0; i < vals.length; i++) {
                list.append(vals[i]);
            }
        }
        byte[] data = list.copyData();
        persister.recycleList(list);
        return data;
    }

    /**
     * Unlike the other overload, vals must be non-null because its length is read directly.
     */
    private static byte[] writeParameters(EventPersister persister, Object[] vals) {
        VList list = persister.getList();
        list.append(vals.length);
        for (int i = 0; i < vals.length; i++) {
            list.append(vals[i]);
        }
        byte[] data = list.copyData();
        persister.recycleList(list);
        return data;
    }

    /**
     * Unlike the other callers, this one builds its XEPException from the failure's message text
     * only.
     */
    public static Object remoteClassMethod(CacheConnection jdbcConnection, EventPersister eventPersister, String className, String methodName, Object[] args) {
        Object val;
        synchronized (Util.class) {
            byte data[] = writeParameters(eventPersister, className, methodName, args);
            int dataLength = data.length;
            writeHeader((byte) 'M', dataLength, 3, 0);
            System.arraycopy(data, 0, buffer, 14, dataLength);
            try {
                val = asObject(eventPersister, jdbcConnection.xepCallReturn(buffer, dataLength));
            } catch (Exception ex) {
                throw new XEPException(ex.getMessage());
            }
        }
        return val;
    }

    public static void remoteVoidClassMethod(CacheConnection jdbcConnection, EventPersister eventPersister, String className, String methodName, Object[] args) {
        synchronized (Util.class) {
            byte data[] = writeParameters(eventPersister, className, methodName, args);
            int dataLength = data.length;
            writeHeader((byte) 'M', dataLength, 2, 0);
            System.arraycopy(data, 0, buffer, 14, dataLength);
            try {
                jdbcConnection.xepCall(buffer, dataLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Packs many records after one global, each as a 4-byte little-endian length followed by its
     * bytes; the header's third int carries the record count. The server replies with two longs,
     * low and high. The call requires high - low to equal the count and treats the ids as the
     * consecutive range starting at low.
     */
    public static long[] bulkRemoteStore(CacheConnection jdbcConnection, EventPersister persister, byte[] global, List<byte[]> data) {
        synchronized (Util.class) {
            int count = data.size();
            int globalLength = global.length;
            System.arraycopy(global, 0, buffer, 14, globalLength);
            int slot = 14 + globalLength;
            for (int i = 0; i < count; i++) {
                byte[] b = data.get(i);
                int dataLength = b.length;
                // Example: a 10-byte global with records of 5 and 3 bytes moves slot from 24 to 33
                // to 40, and the header length becomes 26.
                VList.write4ByteInt(buffer, slot, dataLength);
                System.arraycopy(b, 0, buffer, slot + 4, dataLength);
                slot += dataLength + 4;
            }
            writeHeader((byte) 'B', slot-14, globalLength, count);
            try {
                byte[] response = jdbcConnection.xepCallReturn(buffer, slot-14);
                VList vList = persister.getList(response);
                long low = vList.getLong();
                long high = vList.getLong();
                if ((high-low) != count) {
                    throw new XEPException("Error storing data.");
                } else {
                    // For example, count 3 with low 100 and high 103 gives ids 100, 101 and 102.
                    // The first and last ids are set directly and the loop fills the middle.
                    long[] ids = new long[count];
                    ids[0] = low;
                    ids[count-1] = high - 1;
                    for (int i = 1; i < (count-1); i++) {
                        ids[i] = low + i;
                    }
                    return ids;
                }
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    public static void callApiXEP(EventPersister persister, String method, Object... p) {
        String result = (String) persister.callFunction(method, "%apiXEP", p);
        // Any non-empty string reply is raised as a server error message; a null or empty reply
        // counts as success.
        if (result != null && !result.equals("")) {
            throw new XEPException(result);
        }
    }

    // The class text is sent in up to five chunks of 30000 characters.
    static void loadClass(EventPersister persister, final String s) {
        // Every branch passes five text arguments, padding unused ones with empty strings. For
        // example, 65000 characters take the third branch and send chunks of 30000, 30000 and
        // 5000. Texts of 150000 characters or more are rejected.
        if (s.length() < 30000) {
            Util.callApiXEP(persister,"LoadClass", s, "", "", "", "");
        } else if (s.length() < 60000) {
            Util.callApiXEP(persister, "LoadClass", s.substring(0, 30000), s.substring(30000), "", "", "");
        } else if (s.length() < 90000) {
            Util.callApiXEP(persister, "LoadClass", s.substring(0, 30000), s.substring(30000, 60000), s.substring(60000), "", "");
        } else if (s.length() < 120000) {
            Util.callApiXEP(persister, "LoadClass", s.substring(0, 30000), s.substring(30000, 60000), s.substring(60000, 90000), s.substring(90000), "");
        } else if (s.length() < 150000) {
            Util.callApiXEP(persister, "LoadClass", s.substring(0, 30000), s.substring(30000, 60000), s.substring(60000, 90000), s.substring(90000, 120000), s.substring(120000));
        } else {
            throw new XEPException("Class text too long.");
        }
    }

    /**
     * This is an instance method, unlike the rest of the class. It returns null when the persister
     * has no InterfaceResolver; otherwise it delegates, passing null as the middle argument.
     */
    Class getImplementationClass(EventPersister p, Class parent, Class itf) {
        InterfaceResolver r = p.getInterfaceResolver();
        if (r == null)
            return null;

        return r.getImplementationClass(parent, null, itf);
    }

}

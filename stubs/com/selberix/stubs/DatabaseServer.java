/*
 * A stand-in for the database server, which this machine lacks: it keeps globals, an id counter
 * per global and class texts in memory, and answers the requests that Util sends (S, I, O, E, B,
 * F and M). Server code for M is a public static Java method, run by reflection.
 */
package com.selberix.stubs;

import com.selberix.xep.internal.VList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DatabaseServer {

    private static final Map<String, byte[]> globals = new HashMap<>();
    private static final Map<String, Long> counters = new HashMap<>();
    private static final Map<String, String> classes = new HashMap<>();

    private record Reply(int status, byte[] bytes) {
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Stand-in database server on port " + server.getLocalPort());
        serve(server);
    }

    /** Starts the server on a free port of this machine and returns the port. */
    public static int start() throws IOException {
        ServerSocket server = new ServerSocket(0);
        daemon(() -> serve(server));
        return server.getLocalPort();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(ServerSocket server) {
        try {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> session(socket));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void session(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] header = new byte[14];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return;
                }
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                byte[] payload = new byte[h.getInt(0)];
                in.readFully(payload);
                Reply reply;
                try {
                    reply = handle((char) header[13], h.getInt(4), h.getInt(8), payload);
                } catch (Exception e) {
                    reply = new Reply(-1, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
                }
                out.writeInt(Integer.reverseBytes(reply.status));
                out.writeInt(Integer.reverseBytes(reply.bytes.length));
                out.write(reply.bytes);
                out.flush();
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private static synchronized Reply handle(char op, int second, int third, byte[] payload) throws Exception {
        String key = op == 'F' || op == 'M' ? null : new String(payload, 0, second, StandardCharsets.UTF_8);
        switch (op) {
            case 'S', 'I':
                globals.put(key, Arrays.copyOfRange(payload, second, second + third));
                return new Reply(0, new byte[0]);
            case 'O':
                if (!globals.containsKey(key)) {
                    throw new IllegalArgumentException("No object " + key);
                }
                return new Reply(0, globals.get(key));
            case 'E':
                return new Reply(globals.containsKey(key) ? 1 : 0, new byte[0]);
            case 'B':
                long low = counters.getOrDefault(key, 1L);
                ByteBuffer records = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                int slot = second;
                for (int i = 0; i < third; i++) {
                    int n = records.getInt(slot);
                    globals.put(key + "(" + (low + i) + ")", Arrays.copyOfRange(payload, slot + 4, slot + 4 + n));
                    slot += 4 + n;
                }
                if (slot != payload.length) {
                    throw new IllegalArgumentException("Records end at byte " + slot + " of a " + payload.length + "-byte message");
                }
                counters.put(key, low + third);
                return new Reply(0, list(low, low + third));
            case 'F':
                return new Reply(0, list(function(second, payload)));
            case 'M':
                Object result = method(payload);
                return new Reply(0, second % 2 == 1 ? list(result) : new byte[0]);
            default:
                throw new IllegalArgumentException("Unknown request " + op);
        }
    }

    private static byte[] list(Object... items) {
        VList list = new VList();
        for (Object item : items) {
            list.append(item);
        }
        return list.copyData();
    }

    private static Object[] arguments(VList list) {
        Object[] args = new Object[(int) list.getLong()];
        for (int i = 0; i < args.length; i++) {
            args[i] = list.getObject();
        }
        return args;
    }

    // The API functions, by code: "" for success, else an error text.
    private static String function(int code, byte[] payload) {
        VList list = new VList();
        list.reset(payload);
        Object[] a = arguments(list);
        String extent = a.length > 0 ? "^" + a[0] + "(" : null;
        String object = a.length > 1 ? extent + a[1] + ")" : null;
        switch (code) {
            case 2:
                return classes.get(a[0]);
            case 4:
                String text = Arrays.stream(a).map(String::valueOf).collect(Collectors.joining());
                classes.put(text.split("Class ", 2)[1].split("\\s", 2)[0], text);
                break;
            case 5:
                return classes.containsKey(a[0]) ? "" : "Class " + a[0] + " is not loaded";
            case 6:
                classes.remove(a[0]);
                break;
            case 7:
                globals.remove(object);
                break;
            case 8:
                byte[] stored = globals.get(object);
                if (stored == null) {
                    return "No object " + object;
                }
                byte[] value = (byte[]) a[3];
                int pos = ((Long) a[2]).intValue();
                stored = Arrays.copyOf(stored, Math.max(stored.length, pos + value.length));
                System.arraycopy(value, 0, stored, pos, value.length);
                globals.put(object, stored);
                break;
            case 9, 11:
                globals.keySet().removeIf(k -> k.startsWith(extent));
                if (code == 11) {
                    counters.remove("^" + a[0]);
                }
                break;
            case 10:
                return globals.keySet().stream().anyMatch(k -> k.startsWith(extent)) ? "0" : "1";
        }
        return "";
    }

    // Runs the public static method of that name and argument count, numbers turned into its
    // parameter types; of several, the one that needs the fewest turned.
    private static Object method(byte[] payload) throws Exception {
        VList list = new VList();
        list.reset(payload);
        String className = list.getString();
        String name = list.getString();
        Object[] args = arguments(list);
        Method method = Arrays.stream(Class.forName(className).getMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length
                        && Modifier.isStatic(m.getModifiers()))
                .min(Comparator.comparingLong(m -> IntStream.range(0, args.length)
                        .filter(i -> convert(args[i], m.getParameterTypes()[i]) != args[i]).count()))
                .orElseThrow(() -> new NoSuchMethodException(className + "." + name));
        for (int i = 0; i < args.length; i++) {
            args[i] = convert(args[i], method.getParameterTypes()[i]);
        }
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new Exception(e.getCause().getMessage(), e.getCause());
        }
    }

    private static Object convert(Object value, Class<?> type) {
        Class<?> wrapper = MethodType.methodType(type).wrap().returnType();
        if (!(value instanceof Number n) || wrapper.isInstance(value)) {
            return value;
        }
        if (wrapper == Integer.class) {
            return n.intValue();
        }
        if (wrapper == Float.class) {
            return n.floatValue();
        }
        return wrapper == Long.class ? n.longValue() : wrapper == Double.class ? n.doubleValue() : value;
    }
}

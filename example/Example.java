/*
 * Runs a fixed sequence of library calls against the server whose host and port are the first two
 * arguments, printing each result. Two records are stored under ^Pt, one in global-name form and
 * one in class-and-id form. They are then read back, tested for existence and partly updated.
 * Three records are bulk-stored under ^Rec, static Java methods are run by name, and extent API
 * functions are called. One EventPersister is built on the connection and passed to every call
 * that takes one. Try-with-resources closes the connection when main ends, even after an
 * exception.
 */
import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.Util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Runs each job of the library against the database server at the host and port given. */
public class Example {

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments throws ArrayIndexOutOfBoundsException, and a non-numeric port
        // throws NumberFormatException, both before any connection opens.
        try (CacheConnection connection = new CacheConnection(args[0], Integer.parseInt(args[1]))) {
            EventPersister persister = new EventPersister(connection);
            byte[] ann = bytes("Ann,34");
            byte[] bob = bytes("Bob,41");
            // The 6 is the byte length of "^Pt(7)" in UTF-8, and ann.length is 6 for "Ann,34".
            Util.remoteStore(connection, bytes("^Pt(7)"), 6, ann, ann.length);
            Util.remoteStore(connection, "Pt", "8", bob, bob.length);
            // Reads by class and id the record that was stored above in global-name form.
            System.out.println("^Pt(7) = " + text(Util.remoteGetObject(connection, "Pt", "7")));
            System.out.println("exists ^Pt(8): " + Util.remoteExists(connection, "Pt", "8")
                    + ", ^Pt(9): " + Util.remoteExists(connection, "Pt", "9"));
            // Offset 4 is where "41" starts in "Bob,41", so writing the two bytes "52" there gives
            // "Bob,52".
            Util.remoteUpdate(connection, persister, "Pt", "8", 4, bytes("52"));
            System.out.println("^Pt(8) after update = " + text(Util.remoteGetObject(connection, "Pt", "8")));

            long[] ids = Util.bulkRemoteStore(connection, persister, bytes("^Rec"),
                    List.of(bytes("red"), bytes("green"), bytes("blue")));
            // The third id is turned into text so it can serve as the id argument of
            // remoteGetObject.
            System.out.println("bulk ids " + Arrays.toString(ids) + ", ^Rec(" + ids[2] + ") = "
                    + text(Util.remoteGetObject(connection, "Rec", String.valueOf(ids[2]))));

            // 3 and 7 are passed as Integer objects inside the argument array.
            System.out.println("function Math.max(3, 7) = "
                    + Util.remoteFunction(connection, persister, "java.lang.Math", "max", new Object[]{3, 7}));
            Util.remoteProcedure(connection, persister, "java.lang.System", "setProperty",
                    new Object[]{"example.greeting", "hello"});
            // The same one-element array is reused for getProperty, clearProperty and the second
            // getProperty.
            Object[] property = {"example.greeting"};
            System.out.println("after procedure setProperty, class method getProperty = "
                    + Util.remoteClassMethod(connection, persister, "java.lang.System", "getProperty", property));
            Util.remoteVoidClassMethod(connection, persister, "java.lang.System", "clearProperty", property);
            System.out.println("after void class method clearProperty, getProperty = "
                    + Util.remoteClassMethod(connection, persister, "java.lang.System", "getProperty", property));

            // The quotes make an empty result visible in the output.
            System.out.println("IsExtentEmpty(Rec) = \""
                    + Util.remoteMethod(connection, persister, "IsExtentEmpty", new Object[]{"Rec"}) + "\"");
            Util.callApiXEP(persister, "DeleteExtent", "Rec");
            System.out.println("after DeleteExtent, IsExtentEmpty(Rec) = \""
                    + Util.remoteFunction(connection, persister, "IsExtentEmpty", "%apiXEP", new Object[]{"Rec"}) + "\"");
            // Compiling a class that was never loaded is expected to raise XEPException; catching
            // it lets main finish and close the connection normally.
            try {
                Util.callApiXEP(persister, "Compile", "demo.Missing");
            } catch (XEPException e) {
                System.out.println("Compile(demo.Missing) raised: " + e.getMessage());
            }
        }
    }

    /**
     * Encodes as UTF-8, and text decodes as UTF-8, so stored strings come back unchanged.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}

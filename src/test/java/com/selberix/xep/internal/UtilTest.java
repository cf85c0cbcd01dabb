/*
 * Tests Util's calls against a DatabaseServer started in this JVM on a free port. All tests share
 * one connection and one persister, held in static fields set once in @BeforeClass. Server state
 * persists between tests, so each test works under its own global or extent name to avoid reading
 * another test's records. Because the server runs in this process, its server-side Java calls
 * change this JVM's system properties, which runsServerCode relies on.
 */
package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.stubs.DatabaseServer;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class UtilTest {

    /**
     * Kept so a test can open a second connection to the same server.
     */
    private static int port;
    private static CacheConnection connection;
    private static EventPersister persister;

    @BeforeClass
    public static void connect() throws Exception {
        connection = new CacheConnection("localhost", port = DatabaseServer.start());
        persister = new EventPersister(connection);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The id goes through String.valueOf, so both int ids and long bulk ids work.
     */
    private static String get(String className, Object id) {
        return new String(Util.remoteGetObject(connection, className, String.valueOf(id)), StandardCharsets.UTF_8);
    }

    @Test
    public void storesUnderGlobalOrClassAndIdAndReadsBack() {
        // 6 is the byte length of "^Pt(7)" and 5 that of "seven"; both forms must reach the record
        // that get reads by class and id.
        Util.remoteStore(connection, bytes("^Pt(7)"), 6, bytes("seven"), 5);
        Util.remoteStore(connection, "Pt", "8", bytes("eight"), 5);
        assertEquals("seven", get("Pt", 7));
        assertEquals("eight", get("Pt", 8));
    }

    @Test
    public void callsOnTwoConnectionsAtOnceSendTheirOwnMessages() throws Exception {
        // entered signals that the slow thread is inside xepCall. sent holds it there until the
        // other connection has finished its own store, or at most one second, so the test cannot
        // hang.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch sent = new CountDownLatch(1);
        CacheConnection slow = new CacheConnection("localhost", port) {
            @Override
            public void xepCall(byte[] buffer, int length) throws IOException, SQLException {
                entered.countDown();
                try {
                    sent.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.xepCall(buffer, length);
            }
        };
        // The slow connection's message is only sent after the main connection's store, so the
        // assertions check that neither store picks up the other's bytes.
        Thread first = new Thread(() -> Util.remoteStore(slow, "Two", "1", bytes("one"), 3));
        first.start();
        entered.await();
        Util.remoteStore(connection, "Two", "2", bytes("two"), 3);
        sent.countDown();
        // Joined before reading, so both stores have completed.
        first.join();
        assertEquals("one", get("Two", 1));
        assertEquals("two", get("Two", 2));
    }

    @Test
    public void existsOnlyForStoredObjects() {
        Util.remoteStore(connection, "Ex", "1", bytes("x"), 1);
        assertTrue(Util.remoteExists(connection, "Ex", "1"));
        assertFalse(Util.remoteExists(connection, "Ex", "2"));
    }

    @Test
    public void updatesOneFieldOfAStoredObject() {
        Util.remoteStore(connection, "Up", "1", bytes("Bob,41"), 6);
        // An empty string means success; offset 4 overwrites "41" with "52".
        assertEquals("", Util.remoteUpdate(connection, persister, "Up", "1", 4, bytes("52")));
        assertEquals("Bob,52", get("Up", 1));
    }

    @Test
    public void bulkStoreReturnsTheIdOfEachRecord() {
        // The ids are used as returned rather than assumed, since the server's counter for a
        // global persists across calls.
        long[] ids = Util.bulkRemoteStore(connection, persister, bytes("^Bk"), List.of(bytes("a"), bytes("b"), bytes("c")));
        assertEquals("a", get("Bk", ids[0]));
        assertEquals("b", get("Bk", ids[1]));
        assertEquals("c", get("Bk", ids[2]));
    }

    @Test
    public void runsServerCode() {
        // The Integers 3 and 7 travel as LONG items, so the result comes back as 7L, not 7.
        assertEquals(7L, Util.remoteFunction(connection, persister, "java.lang.Math", "max", new Object[]{3, 7}));
        // Of Math.abs's overloads, the double one needs no conversion of a Double argument while
        // the others each need one, so the server picks it and returns 2.5.
        assertEquals(2.5, Util.remoteClassMethod(connection, persister, "java.lang.Math", "abs", new Object[]{-2.5}));
        Util.remoteProcedure(connection, persister, "java.lang.System", "setProperty", new Object[]{"xep.test", "set"});
        // Visible here only because the server runs in this JVM.
        assertEquals("set", System.getProperty("xep.test"));
        Util.remoteVoidClassMethod(connection, persister, "java.lang.System", "clearProperty", new Object[]{"xep.test"});
        assertNull(System.getProperty("xep.test"));
    }

    @Test
    public void callsApiFunctionsByName() {
        Util.remoteStore(connection, "Api", "1", bytes("x"), 1);
        // "0" means the extent still holds a record.
        assertEquals("0", Util.remoteMethod(connection, persister, "IsExtentEmpty", new Object[]{"Api"}));
        Util.callApiXEP(persister, "DeleteExtent", "Api");
        // After DeleteExtent, the same function reached through remoteFunction with "%apiXEP"
        // reports "1", meaning the extent is empty.
        assertEquals("1", Util.remoteFunction(connection, persister, "IsExtentEmpty", "%apiXEP", new Object[]{"Api"}));
    }

    @Test
    public void loadsAClassTextLongerThanOneChunkWhole() {
        // Over 70000 characters; the check is that GetMetaData returns the whole text unchanged.
        String text = "Class demo.Big {" + "x".repeat(70000) + "}";
        Util.loadClass(persister, text);
        assertEquals(text, Util.remoteMethod(connection, persister, "GetMetaData", new Object[]{"demo.Big"}));
    }

    @Test
    public void findsTheImplementationClassThroughTheResolver() {
        // Maps List to ArrayList and anything else to null. The resolver stays set on the shared
        // persister for later tests.
        persister.setInterfaceResolver((parent, fieldName, itf) -> itf == List.class ? ArrayList.class : null);
        assertEquals(ArrayList.class, new Util().getImplementationClass(persister, Object.class, List.class));
    }

    @Test
    public void errorsReachTheCaller() {
        // An unknown function name surfaces as a RuntimeException whose message is the text shown.
        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> Util.remoteMethod(connection, persister, "NoSuchFunction", new Object[0]));
        assertEquals("Unknown XEP function.", unknown.getMessage());
        XEPException raised = assertThrows(XEPException.class, () -> Util.callApiXEP(persister, "Compile", "demo.Missing"));
        assertEquals("Class demo.Missing is not loaded", raised.getMessage());
        // A read of a missing object fails on the server; the SQLException from the connection
        // arrives wrapped in an XEPException.
        XEPException server = assertThrows(XEPException.class, () -> Util.remoteGetObject(connection, "Pt", "404"));
        assertTrue(server.getCause() instanceof SQLException);
        // A 150000-character text is expected to fail with XEPException.
        assertThrows(XEPException.class, () -> Util.loadClass(persister, "x".repeat(150000)));
    }
}

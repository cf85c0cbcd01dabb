/*
 * Ties the library's calls to one CacheConnection and lends out VList buffers, keeping at most one
 * returned list for reuse. It also holds the optional InterfaceResolver. The constructor calls
 * Util.initBuffer, and callFunction forwards to Util.remoteFunction with this persister.
 */
package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;

public class EventPersister {

    private final CacheConnection connection;
    private InterfaceResolver interfaceResolver;
    // The list last handed back by recycleList, reused by the next getList.
    private VList spare;

    public EventPersister(CacheConnection connection) {
        this.connection = connection;
        Util.initBuffer();
    }

    public VList getList() {
        return getList(null);
    }

    public VList getList(byte[] data) {
        // Takes the spare and clears the field, so two getList calls without a recycleList between
        // them never hand out the same list.
        VList list = spare == null ? new VList() : spare;
        spare = null;
        // Null empties the list for writing; given bytes, the list reads them from the start.
        list.reset(data);
        return list;
    }

    public void recycleList(VList list) {
        // Only one list is kept: recycling a second before the next getList drops the first.
        spare = list;
    }

    public Object callFunction(String className, String functionName, Object... args) {
        return Util.remoteFunction(connection, this, className, functionName, args);
    }

    public InterfaceResolver getInterfaceResolver() {
        return interfaceResolver;
    }

    public void setInterfaceResolver(InterfaceResolver interfaceResolver) {
        this.interfaceResolver = interfaceResolver;
    }
}

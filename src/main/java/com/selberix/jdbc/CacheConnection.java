package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A TCP connection to the database server. A request is the first 14 + length bytes of the
 * buffer; the reply is a little-endian status and length, then that many bytes. A negative
 * status means the bytes are an error text.
 */
public class CacheConnection implements AutoCloseable {

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int status;

    public CacheConnection(String host, int port) throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void xepCall(byte[] buffer, int length) throws IOException, SQLException {
        send(buffer, length);
    }

    public byte[] xepCallReturn(byte[] buffer, int length) throws IOException, SQLException {
        return send(buffer, length);
    }

    public int xepCallError(byte[] buffer, int length) throws IOException, SQLException {
        send(buffer, length);
        return status;
    }

    private byte[] send(byte[] buffer, int length) throws IOException, SQLException {
        out.write(buffer, 0, 14 + length);
        out.flush();
        status = Integer.reverseBytes(in.readInt());
        byte[] reply = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(reply);
        if (status < 0) {
            throw new SQLException(new String(reply, StandardCharsets.UTF_8));
        }
        return reply;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

/*
 * SQL Server stand-in, not SQL Server: a small TDS 7.4 server for tries and tests of ORCH_Daemon.
 * It speaks the part of the protocol that mssql-jdbc 9.4.1 uses with the daemon's connection
 * string (PRELOGIN without TLS, LOGIN7, SQL batches, RPCs to sp_executesql) and runs each
 * statement on the SQLite file <database>.db, rewriting only the T-SQL forms that SQLite lacks.
 * At its start it creates the tables of Resources/schema.sql that are missing.
 * Start: SqlServerStandIn <port> <database> <user> <password>
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SqlServerStandIn {

    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("SQL Server stand-in on port " + args[0] + ", data in " + args[1] + ".db");
    }

    /* Opens the database, creates the missing tables and serves each connection in a thread of its own. */
    public static ServerSocket start(int port, String database, String user, String password) throws Exception {
        Connection db = DriverManager.getConnection("jdbc:sqlite:" + database + ".db");
        String schema = new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "Resources", "schema.sql")), StandardCharsets.UTF_8);
        try (Statement st = db.createStatement()) {
            for (String ddl : schema.split(";"))
                if (!ddl.isBlank())
                    st.execute(ddl.replaceFirst("(?i)CREATE\\s+TABLE", "CREATE TABLE IF NOT EXISTS"));
        }
        ServerSocket server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s, db, user, password)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.start();
        return server;
    }

    private static void serve(Socket socket, Connection db, String user, String password) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int[] type = new int[1];
            while (true) {
                byte[] msg = read(in, type);
                Tokens reply = new Tokens();
                if (type[0] == 0x12) {          // PRELOGIN: VERSION 15.0, ENCRYPTION not supported
                    reply.write(new byte[]{0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 15, 0, 7, (byte) 0xD0, 0, 0, 2}, 0, 18);
                } else if (type[0] == 0x10) {   // LOGIN7
                    // Only the login name and password are checked. The database named in LOGIN7
                    // is ignored and every connection uses the SQLite file given at start, unlike
                    // SQL Server, which opens the database the client names.
                    String login = ucs2(msg, le(msg, 40, 2), le(msg, 42, 2));
                    byte[] pw = new byte[le(msg, 46, 2) * 2];
                    for (int i = 0; i < pw.length; i++) {
                        int b = (msg[le(msg, 44, 2) + i] ^ 0xA5) & 0xFF;
                        pw[i] = (byte) ((b << 4) | (b >> 4));
                    }
                    if (!login.equals(user) || !new String(pw, StandardCharsets.UTF_16LE).equals(password)) {
                        reply.error(18456, "Login failed for user '" + login + "'.");
                        reply.done(0xFD, 2, 0, 0);
                        send(out, reply);
                        return;
                    }
                    String server = "SQL Server";
                    reply.write(0xAD);
                    reply.le(1 + 4 + 1 + 2 * server.length() + 4, 2);
                    reply.write(1);
                    reply.write(new byte[]{0x74, 0, 0, 4}, 0, 4);
                    reply.bvarchar(server);
                    reply.write(new byte[]{15, 0, 0, 0}, 0, 4);
                    reply.write(0xE3);                              // ENVCHANGE: SQL collation
                    reply.le(8, 2);
                    reply.write(7);
                    reply.write(5);
                    reply.write(COLLATION, 0, 5);
                    reply.write(0);
                    reply.done(0xFD, 0, 0, 0);
                } else if (type[0] == 0x01) {   // SQL batch
                    int headers = le(msg, 0, 4);
                    run(db, ucs2(msg, headers, (msg.length - headers) / 2), new ArrayList<>(), reply, 0xFD);
                } else if (type[0] == 0x03) {   // RPC: sp_executesql @stmt [, @params, @P0, @P1...]
                    List<String> params = rpcParams(msg);
                    run(db, params.get(0), params.subList(Math.min(2, params.size()), params.size()), reply, 0xFE);
                } else {
                    // Any other message type, such as an attention sent to cancel a request,
                    // closes the connection here. SQL Server instead answers an attention with a
                    // DONE token carrying the attention flag.
                    return;
                }
                send(out, reply);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /* The NVARCHAR parameters of an RPC request, in their order. */
    private static List<String> rpcParams(byte[] msg) throws IOException {
        int p = le(msg, 0, 4);
        p += le(msg, p, 2) == 0xFFFF ? 4 : 2 + 2 * le(msg, p, 2);
        p += 2;                                                     // option flags
        List<String> values = new ArrayList<>();
        while (p < msg.length) {
            p += 1 + 2 * (msg[p] & 0xFF) + 1;                       // name, status
            // Only NVARCHAR parameters are read, and any other type drops the connection; SQL
            // Server accepts every TDS parameter type.
            if ((msg[p] & 0xFF) != 0xE7)
                throw new IOException("parameter type " + (msg[p] & 0xFF) + " not served");
            int max = le(msg, p + 1, 2);
            p += 8;                                                 // type, max length, collation
            if (max == 0xFFFF) {                                    // PLP
                if (msg[p] == -1 && msg[p + 7] == -1) {
                    values.add(null);
                    p += 8;
                    continue;
                }
                ByteArrayOutputStream v = new ByteArrayOutputStream();
                p += 8;
                for (int n; (n = le(msg, p, 4)) != 0; p += n)
                    v.write(msg, (p += 4), n);
                p += 4;
                values.add(new String(v.toByteArray(), StandardCharsets.UTF_16LE));
            } else {
                int n = le(msg, p, 2);
                values.add(n == 0xFFFF ? null : ucs2(msg, p + 2, n / 2));
                p += 2 + (n == 0xFFFF ? 0 : n);
            }
        }
        return values;
    }

    /* Runs one statement on SQLite and writes its rows or count, or its error, then DONE or DONEPROC. */
    private static void run(Connection db, String sql, List<String> values, Tokens reply, int doneToken) {
        // Only these T-SQL forms are rewritten; other T-SQL that SQLite rejects comes back as an
        // error. GETDATE() becomes SQLite's local time as text, not a SQL Server datetime value.
        String t = sql.trim().replaceAll("(?is)^TRUNCATE\\s+TABLE\\s+(\\w+)", "DELETE FROM $1")
                .replaceAll("(?is)^delete\\s+from\\s+(\\w+)\\s+from\\s+\\1\\s+(\\w+)\\s+(.*)$",
                        "DELETE FROM $1 WHERE rowid IN (SELECT $2.rowid FROM $1 $2 $3)")
                .replaceAll("(?is)^update\\s+(\\w+)\\s+set\\s+((?:(?!\\bfrom\\b).)*?)\\s*from\\s+\\1\\s+(\\w+)\\s+(where\\s.*)$",
                        "UPDATE $1 AS $3 SET $2 $4")
                .replaceAll("(?i)GETDATE\\(\\)", "datetime('now','localtime')");
        System.out.println("stand-in: " + t.replaceAll("\\s+", " "));
        String verb = t.split("\\s+")[0].toLowerCase();
        int cmd = verb.equals("insert") ? 0xC3 : verb.equals("delete") ? 0xC4 : verb.equals("update") ? 0xC5 : 0xC1;
        synchronized (db) {
            try (PreparedStatement ps = db.prepareStatement(t)) {
                for (int i = 0; i < values.size(); i++)
                    ps.setString(i + 1, values.get(i));
                if (ps.execute()) {
                    ResultSet rs = ps.getResultSet();
                    ResultSetMetaData md = rs.getMetaData();
                    int cols = md.getColumnCount(), rows = 0;
                    reply.write(0x81);                              // COLMETADATA, all NVARCHAR(4000)
                    reply.le(cols, 2);
                    for (int c = 1; c <= cols; c++) {
                        reply.le(0, 4);
                        reply.le(1, 2);
                        reply.write(0xE7);
                        reply.le(8000, 2);
                        reply.write(COLLATION, 0, 5);
                        reply.bvarchar(md.getColumnLabel(c));
                    }
                    for (; rs.next(); rows++) {
                        reply.write(0xD1);                          // ROW
                        for (int c = 1; c <= cols; c++) {
                            String v = rs.getString(c);
                            byte[] b = v == null ? new byte[0] : v.getBytes(StandardCharsets.UTF_16LE);
                            reply.le(v == null ? 0xFFFF : b.length, 2);
                            reply.write(b, 0, b.length);
                        }
                    }
                    reply.done(doneToken, 0x10, cmd, rows);
                } else {
                    int count = ps.getUpdateCount();
                    reply.done(doneToken, cmd == 0xC1 ? 0 : 0x10, cmd == 0xC1 ? 0 : cmd, count);
                }
            } catch (SQLException e) {
                // Every SQLite failure is sent as error 50000 at severity 16, unlike SQL Server,
                // which sends the number and severity of the actual error.
                reply.error(50000, e.getMessage());
                reply.done(doneToken, 2, 0, 0);
            }
        }
    }

    /* One TDS message, joined from its packets. */
    private static byte[] read(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        do {
            in.readFully(header);
            type[0] = header[0] & 0xFF;
            byte[] body = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
            in.readFully(body);
            msg.write(body, 0, body.length);
        } while ((header[1] & 1) == 0);
        return msg.toByteArray();
    }

    /* A reply, as packets of type 4 (tabular result). */
    private static void send(OutputStream out, Tokens reply) throws IOException {
        byte[] data = reply.toByteArray();
        int pos = 0, id = 1;
        do {
            int n = Math.min(4088, data.length - pos);
            int last = pos + n == data.length ? 1 : 0;
            out.write(new byte[]{4, (byte) last, (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
            out.write(data, pos, n);
            pos += n;
        } while (pos < data.length);
        out.flush();
    }

    private static int le(byte[] b, int at, int bytes) {
        int v = 0;
        for (int i = bytes - 1; i >= 0; i--)
            v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }

    private static String ucs2(byte[] b, int at, int chars) {
        return new String(b, at, chars * 2, StandardCharsets.UTF_16LE);
    }

    private static class Tokens extends ByteArrayOutputStream {
        void le(long v, int bytes) {
            for (int i = 0; i < bytes; i++)
                write((int) (v >> (8 * i)));
        }

        void bvarchar(String s) {
            write(s.length());
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            write(b, 0, b.length);
        }

        void done(int token, int status, int cmd, long count) {
            write(token);
            le(status, 2);
            le(cmd, 2);
            le(count, 8);
        }

        void error(int number, String text) {
            byte[] msg = text.getBytes(StandardCharsets.UTF_16LE);
            write(0xAA);
            le(4 + 1 + 1 + 2 + msg.length + 1 + 1 + 4, 2);
            le(number, 4);
            write(1);
            write(16);
            le(text.length(), 2);
            write(msg, 0, msg.length);
            write(0);
            write(0);
            le(1, 4);
        }
    }
}

/*
 * Lays out the working folder the tests run in and gives them small database helpers. start copies
 * the config, schema and launcher script from the source tree (the basedir system property) to the
 * same relative paths. It then starts SqlServerStandIn with the shipped port, database, user and
 * password, and loads the config through Main.get_Properties, which sets Main.JDBconn. sql and
 * rows open a fresh connection on that URL at each call, so start must have run first.
 */
package eu.syleto.ORCH_Daemon;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import sqlserver.SqlServerStandIn;

/* The tests' working folder (target/run) laid out as the repo root, with the SQL Server stand-in started once. */
class Fixture {

    /**
     * Set only after every step succeeded, so a start that threw is retried by the next test.
     * synchronized keeps two callers from binding the port twice.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started)
            return;
        copy("Resources/config.properties");
        copy("Resources/schema.sql");
        copy("shell/o.sh");
        // Removing the old file means the SQLite database is created anew from schema.sql, without
        // rows left by earlier runs.
        Files.deleteIfExists(Paths.get("ORCH.db"));
        Properties shipped = shipped();
        SqlServerStandIn.start(Integer.parseInt(shipped.getProperty("db_port")), shipped.getProperty("db_schema"),
                shipped.getProperty("db_user"), shipped.getProperty("db_password"));
        // Loads the copied config. On a fresh copy, Main also rewrites the passwords there, which
        // is why shipped() reads the source tree.
        Main.get_Properties();
        started = true;
    }

    /* The repo's own config.properties, passwords still plain. */
    static Properties shipped() {
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("basedir") + "/Resources/config.properties")) {
            prop.load(in);
        } catch (IOException e) {
            // Unchecked, so the static field initialiser in EmailHandlerTest can call shipped().
            throw new UncheckedIOException(e);
        }
        return prop;
    }

    static void copy(String file) throws IOException {
        Path to = Paths.get(file);
        // COPY_ATTRIBUTES keeps file attributes such as the executable bit of shell/o.sh, on file
        // systems that support them.
        Files.createDirectories(to.getParent());
        Files.copy(Paths.get(System.getProperty("basedir"), file), to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    static void sql(String qry, String... values) throws SQLException {
        try (Connection conn = DriverManager.getConnection(Main.JDBconn); PreparedStatement stmt = conn.prepareStatement(qry)) {
            // Placeholders are bound by position from 1, all as strings. Numbers and timestamps
            // rely on the database converting the text.
            for (int i = 0; i < values.length; i++)
                stmt.setString(i + 1, values[i]);
            stmt.execute();
        }
    }

    /* Polls for up to 10 s. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 tries, each followed by a 100 ms sleep. The final call decides the result,
        // so a condition that turns true at the very end still passes.
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(100);
        return condition.call();
    }

    /* Each row of the query as its columns joined by '|'. */
    static List<String> rows(String qry) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(Main.JDBconn); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(qry)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                    row.add(rs.getString(c));
                // A NULL column appears as the text null, because String.join writes null elements
                // that way.
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}

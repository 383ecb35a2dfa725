/*
 * Runs Main.get_Properties twice on a fresh copy of the shipped config. The first pass must
 * rewrite both passwords in the file, set their _encrypted flags to true, and still build the JDBC
 * URL from the plain values. The second pass reads the rewritten file and must yield the same URL,
 * sender address, sender password and shell path.
 */
package eu.syleto.ORCH_Daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void firstStartObfuscatesThePasswordsAndTheNextDecodesThem() throws Exception {
        Properties shipped = Fixture.shipped();
        // Copied without Fixture.start, so this test sees the config as shipped even after other
        // tests have loaded it.
        Fixture.copy("Resources/config.properties");

        Main.get_Properties();
        String url = Main.JDBconn;
        String config = Files.readString(Paths.get("Resources/config.properties"));
        assertTrue(config.contains("db_password_encrypted=true") && config.contains("pswd_sender_encrypted=true"));
        assertFalse(config.contains(shipped.getProperty("db_password")) || config.contains(shipped.getProperty("pswd_sender")));
        assertEquals("jdbc:sqlserver://localhost:" + shipped.getProperty("db_port") + ";databaseName=ORCH;user=orch;password="
                + shipped.getProperty("db_password") + ";trustServerCertificate=false;sslProtocol=TLSv1.2", url);

        // the shipped db_password XORs to a first byte 0x00, whose hex keeps its leading zeros
        Main.get_Properties();
        assertEquals(url, Main.JDBconn);
        assertEquals(shipped.getProperty("pswd_sender"), EmailHandler.pswd_sender);
        assertEquals(shipped.getProperty("mail_sender"), EmailHandler.mail_sender);
        assertEquals("shell", Main.shellPath);
    }
}

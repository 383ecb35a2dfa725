/*
 * Checks the daemon's mail code against a GreenMail SMTP server that lives for the whole class and
 * has a single user, the sender account from the shipped config. The first test loads the config
 * through Main.get_Properties and sends a test mail to the sender's own address. The second test
 * fills the step and subscription tables and checks which mails writeMail sends and how their
 * bodies begin. Both tests call Fixture.start first, so the config copy and the SqlServerStandIn
 * database exist before Main reads them.
 */
package eu.syleto.ORCH_Daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

class EmailHandlerTest {

    /**
     * Read from the source tree, not from the working copy. It therefore keeps the plain passwords
     * even after Main has rewritten the copy (see MainTest).
     */
    static final Properties CONFIG = Fixture.shipped();

    // the sender's account, with the password the config holds in plain before its first start
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP).withConfiguration(GreenMailConfiguration.aConfig()
            .withUser(CONFIG.getProperty("mail_sender"), CONFIG.getProperty("mail_sender"), CONFIG.getProperty("pswd_sender")));

    /**
     * Ten placeholders: run, process, sequence, then c_Stato through d_Update; context, chain and
     * shell are fixed. The c_Processo value is what the mail prints after "Processo:".
     */
    static final String STEP = "INSERT INTO ORCH_RUN_PROCESSI (c_Contesto, c_Run, c_Catena, c_Processo, n_Sequenza, x_Shell, "
            + "c_Stato, c_Esito, n_PID, n_ReturnCode, d_Inizio, d_Fine, d_Update) VALUES ('CTX', ?, 'C', ?, ?, 'a.sh', ?, ?, ?, ?, ?, ?, ?)";

    @Test
    void testMailReachesTheSenderWithTheDecodedPassword() throws Exception {
        Fixture.start();
        Main.get_Properties();

        // Sent to the sender's own address. The checks below expect exactly one received message,
        // with that recipient and subject.
        EmailHandler.testMail(EmailHandler.mail_sender, "Daemon started", "Daemon has started");

        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals(CONFIG.getProperty("mail_sender"), mails[0].getAllRecipients()[0].toString());
        assertEquals("Daemon started", mails[0].getSubject());
    }

    @Test
    void writeMailSendsTheOutcomeOfEachProcessChangedInThisCycleToEachSubscriber() throws Exception {
        Fixture.start();
        // Rows M0 to M3 carry this cycle's timestamp with .000 appended, and M4 one ten seconds
        // older. Only M4 is left out of the mails for its age.
        Main.d_Update = "2026-12-17 12:00:00";
        String now = Main.d_Update + ".000", before = "2026-12-17 11:59:50.000";
        Fixture.sql("DELETE FROM ORCH_RUN_PROCESSI");
        Fixture.sql("DELETE FROM ORCH_RUN_EMAIL");
        // c_Stato is null for M0, L for M1, T for M2 and M4, and E for M3. M0 has no state and
        // produces no mail.
        Fixture.sql(STEP, "M0", "ATTESA", "2", null, null, null, null, null, null, now);
        Fixture.sql(STEP, "M1", "LANCIATO", "1", "L", null, "401", null, "2026-12-17 11:59:58", null, now);
        Fixture.sql(STEP, "M2", "FINITO", "1", "T", "Terminato correttamente", "402", "0", "2026-12-17 11:58:00", "2026-12-17 11:59:59", now);
        Fixture.sql(STEP, "M3", "ERRATO", "1", "E", "Terminato con Errore", "403", "9", "2026-12-17 11:58:00", "2026-12-17 11:59:59", now);
        Fixture.sql(STEP, "M4", "VECCHIO", "1", "T", "Terminato correttamente", "404", "0", "2026-12-17 11:50:00", "2026-12-17 11:59:50", before);
        String subscribe = "INSERT INTO ORCH_RUN_EMAIL (c_Contesto, c_Run, x_email) VALUES ('CTX', ?, ?)";
        for (String run : List.of("M0", "M1", "M2", "M3", "M4"))
            Fixture.sql(subscribe, run, "ops@localhost");
        // A second subscriber on M1 only, so that run yields two mails and the total is four: two
        // for M1, one each for M2 and M3.
        Fixture.sql(subscribe, "M1", "capo@localhost");

        EmailHandler.writeMail("ORCH_RUN_PROCESSI", "ORCH_RUN_EMAIL");

        List<String> mails = new ArrayList<>();
        for (MimeMessage mail : greenMail.getReceivedMessages())
            mails.add(mail.getAllRecipients()[0] + " " + GreenMailUtil.getBody(mail).replace("\r\n", "\n"));
        mails.sort(null);
        assertEquals(4, mails.size(), mails.toString());
        // Only the opening lines are checked. A launched step shows its start time and PID; an
        // ended step also shows end time, outcome and return code, and an error adds a banner line
        // before the times.
        assertTrue(mails.get(0).startsWith("capo@localhost Sessione: CTX\nProcesso: LANCIATO\n"
                + "Processo lanciato in data e ora:  2026-12-17 11:59:58\ncon PID: 401"), mails.get(0));
        assertTrue(mails.get(1).startsWith("ops@localhost Sessione: CTX\nProcesso: ERRATO\n[ PROCESSO TERMINATO CON ERRORE ]\n\n"
                + "Processo lanciato in data e ora:  2026-12-17 11:58:00\ne terminato in data e ora:  2026-12-17 11:59:59\n"
                + "con esito:  Terminato con Errore\ne Return Code: 9"), mails.get(1));
        assertTrue(mails.get(2).startsWith("ops@localhost Sessione: CTX\nProcesso: FINITO\n"
                + "Processo lanciato in data e ora:  2026-12-17 11:58:00\ne terminato in data e ora:  2026-12-17 11:59:59\n"
                + "con esito:  Terminato correttamente\ne Return Code: 0"), mails.get(2));
        assertTrue(mails.get(3).startsWith("ops@localhost Sessione: CTX\nProcesso: LANCIATO\n"), mails.get(3));
    }
}

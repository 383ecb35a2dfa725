/*
 * Feeds readLogshell a launcher log with two start and end pairs of a.sh and one start of b.sh,
 * all in run R1. The table must keep only the newest start (L, with PID) and end (T, with return
 * code) of each shell, with the dates reformatted. The log file must be empty afterwards.
 */
package eu.syleto.ORCH_Daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogshellTest {

    @Test
    void readLogshellKeepsTheNewestStartAndEndOfEachRunAndEmptiesTheLog() throws Exception {
        Fixture.start();
        String logFile = Fixture.shipped().getProperty("logFile");
        // The later a.sh lines pad the hour with a space; the expected rows show it stored as 09.
        Files.writeString(Paths.get(logFile),
                "o.sh: avvio della shell a.sh run R1 Eseguo PID 100 il 2026-12-01 10:00:00\n"
                + "o.sh: fine della shell a.sh run R1 Eseguita RC 1 il 2026-12-01 10:00:05\n"
                + "o.sh: avvio della shell a.sh run R1 Eseguo PID 200 il 2026-12-02  9:00:00\n"
                + "o.sh: fine della shell a.sh run R1 Eseguita RC 0 il 2026-12-02  9:00:07\n"
                + "o.sh: avvio della shell b.sh run R1 Eseguo PID 300 il 2026-12-02 11:00:00\n");

        Logshell.readLogshell(logFile, "T", "ORCH_WK_LOGSHELL");

        assertEquals(List.of("a.sh|20261202 09:00:00.000 |L|200|null", "a.sh|20261202 09:00:07.000 |T|null|0",
                "b.sh|20261202 11:00:00.000 |L|300|null"),
                Fixture.rows("SELECT x_Shell, d_LogShell, f_LogShell, n_PID, n_ReturnCode FROM ORCH_WK_LOGSHELL ORDER BY x_Shell, f_LogShell"));
        assertEquals(0, Files.size(Paths.get(logFile)));
    }
}

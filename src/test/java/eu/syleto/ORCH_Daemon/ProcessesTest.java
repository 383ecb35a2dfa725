/*
 * Drives the process side of a daemon cycle against the SqlServerStandIn database and the scripts
 * in Main.shellPath. Each test starts with an empty ORCH_RUN_PROCESSI and an empty launcher log.
 * cycle sets Main.d_Update, loads the log into ORCH_WK_LOGSHELL and lets updProcesses apply it to
 * the steps, so log lines must be written before cycle runs. Steps launched by launchProcesses
 * leave their start and end lines in that same log, which the tests poll with Fixture.waitFor.
 */
package eu.syleto.ORCH_Daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProcessesTest {

    /**
     * Six placeholders: run, process, sequence, shell, f_Lancio (S marks a step due to launch) and
     * f_PntVerifica (S marks a checkpoint).
     */
    static final String STEP = "INSERT INTO ORCH_RUN_PROCESSI (c_Contesto, c_Run, c_Catena, c_Fase, c_Processo, n_Sequenza, x_Shell, "
            + "f_Lancio, f_PntVerifica) VALUES ('CTX', ?, 'C', 'F', ?, ?, ?, ?, ?)";
    static String logFile;

    @BeforeEach
    void emptyChains() throws Exception {
        Fixture.start();
        logFile = Fixture.shipped().getProperty("logFile");
        Fixture.sql("DELETE FROM ORCH_RUN_PROCESSI");
        // Emptied rather than deleted, so readLogshell finds a log with no lines from earlier
        // tests.
        Files.writeString(Paths.get(logFile), "");
    }

    /* The log and progress part of a cycle of Main. */
    static void cycle(String d_Update) {
        Main.d_Update = d_Update;
        Logshell.readLogshell(logFile, "T", "ORCH_WK_LOGSHELL");
        Processes.updProcesses("ORCH_WK_LOGSHELL", "T", "ORCH_WK_PROCESS", "ORCH_RUN_PROCESSI");
    }

    static void script(String name, String body) throws Exception {
        Path script = Paths.get(Main.shellPath, name);
        // The shebang lets the file run as a program once it is made executable below.
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        script.toFile().setExecutable(true);
    }

    static String log() throws Exception {
        return Files.readString(Paths.get(logFile));
    }

    @Test
    void updProcessesRecordsStartAndEndAndFlagsTheNextStepUnlessACheckpointHolds() throws Exception {
        for (String run : List.of("U1", "U2", "U3")) {
            // Three runs of two steps each. The first step of each run is due to launch, and only
            // U3's first step is a checkpoint.
            Fixture.sql(STEP, run, "P1", "1", "a.sh", "S", run.equals("U3") ? "S" : "N");
            Fixture.sql(STEP, run, "P2", "2", "b.sh", null, "N");
        }
        String qry = "SELECT c_Run, n_Sequenza, c_Stato, c_Esito, n_PID, n_ReturnCode, d_Fine, f_Lancio FROM ORCH_RUN_PROCESSI "
                + "WHERE n_Sequenza = 1 OR f_Lancio = 'S' ORDER BY c_Run, n_Sequenza";

        Files.writeString(Paths.get(logFile), "o.sh: avvio della shell a.sh run U1 Eseguo PID 301 il 2026-12-17 08:00:00\n"
                + "o.sh: avvio della shell a.sh run U2 Eseguo PID 302 il 2026-12-17 08:00:00\n"
                + "o.sh: avvio della shell a.sh run U3 Eseguo PID 303 il 2026-12-17 08:00:00\n");
        // After the start lines, each first step is L with its PID, and its f_Lancio is cleared to
        // null, so it is not launched again.
        cycle("2026-12-17 08:00:01");
        assertEquals(List.of("U1|1|L|null|301|null|null|null", "U2|1|L|null|302|null|null|null", "U3|1|L|null|303|null|null|null"),
                Fixture.rows(qry));

        Files.writeString(Paths.get(logFile), "o.sh: fine della shell a.sh run U1 Eseguita RC 0 il 2026-12-17 08:00:05\n"
                + "o.sh: fine della shell a.sh run U2 Eseguita RC 3 il 2026-12-17 08:00:05\n"
                + "o.sh: fine della shell a.sh run U3 Eseguita RC 0 il 2026-12-17 08:00:05\n");
        // RC 0 gives T, Terminato correttamente; RC 3 gives E, Terminato con Warning. Only U1's
        // second step gets f_Lancio S: U2 ended in E and U3 waits at its checkpoint.
        cycle("2026-12-17 08:00:11");
        assertEquals(List.of("U1|1|T|Terminato correttamente|301|0|20261217 08:00:05.000 |null", "U1|2|null|null|null|null|null|S",
                "U2|1|E|Terminato con Warning|302|3|20261217 08:00:05.000 |null",
                "U3|1|T|Terminato correttamente|303|0|20261217 08:00:05.000 |null"), Fixture.rows(qry));

        // the checkpoint of U3 lets the chain go on once the front end sets f_Verifica
        Fixture.sql("UPDATE ORCH_RUN_PROCESSI SET f_Verifica = 'S' WHERE c_Run = ? AND n_Sequenza = 1", "U3");
        // With f_Verifica set, this cycle flags U3's second step. U1's flag from the previous
        // cycle is still there, as nothing launched it.
        cycle("2026-12-17 08:00:21");
        assertEquals(List.of("U1|2", "U3|2"), Fixture.rows("SELECT c_Run, n_Sequenza FROM ORCH_RUN_PROCESSI WHERE f_Lancio = 'S' ORDER BY c_Run"));
    }

    @Test
    void launchProcessesPassesTheRundateOfTheProcessElseOfTheRunElseToday() throws Exception {
        // The script writes its first two arguments, rundate and run, to a file named after the
        // run in the same folder, so each launch can be checked on its own.
        script("args.sh", "echo \"$1 $2\" > \"$(dirname \"$0\")/$2.args\"");
        for (String run : List.of("L1", "L2", "L3"))
            Fixture.sql(STEP, run, "P1", "1", "args.sh", "S", "N");
        String input = "INSERT INTO ORCH_INPUT (c_Run, c_Catena, c_Processo, x_Input) VALUES (?, 'C', ?, ?)";
        String rundate = "INSERT INTO ORCH_PARAMETRI (c_SetParametri, c_Chiave, x_Valore) VALUES (?, 'rundate', ?)";
        // DATA_P1 is written with dashes and DATA_RUN without; both reach the script as eight
        // digits.
        Fixture.sql(rundate, "DATA_P1", "2026-01-15");
        Fixture.sql(rundate, "DATA_RUN", "20260220");
        // L1 has a parameter set for its own process and one for all processes (Tutti), L2 only
        // the latter, and L3 none. The three runs therefore get the process rundate, the run
        // rundate and today's date.
        Fixture.sql(input, "L1", "P1", "DATA_P1");
        Fixture.sql(input, "L1", "Tutti", "DATA_RUN");
        Fixture.sql(input, "L2", "Tutti", "DATA_RUN");

        Processes.launchProcesses("ORCH_RUN_PROCESSI");

        // Splitting on the end marker gives four parts once all three scripts have logged RC 0.
        assertTrue(Fixture.waitFor(() -> log().split("Eseguita RC 0").length == 4), log());
        assertEquals("20260115 L1\n", Files.readString(Paths.get(Main.shellPath, "L1.args")));
        assertEquals("20260220 L2\n", Files.readString(Paths.get(Main.shellPath, "L2.args")));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + " L3\n", Files.readString(Paths.get(Main.shellPath, "L3.args")));
        // Reading that log afterwards moves all three steps to T.
        cycle("2026-12-17 09:00:00");
        assertEquals(List.of("L1|T", "L2|T", "L3|T"), Fixture.rows("SELECT c_Run, c_Stato FROM ORCH_RUN_PROCESSI ORDER BY c_Run"));
    }

    @Test
    void killProcessesStopsTheScriptsGroupAndMarksTheRowInterrupted() throws Exception {
        // Sleeps long enough that only the kill can end it within the test.
        script("long.sh", "sleep 60");
        Fixture.sql(STEP, "K1", "P1", "1", "long.sh", "S", "N");
        Processes.launchProcesses("ORCH_RUN_PROCESSI");
        assertTrue(Fixture.waitFor(() -> log().contains("Eseguo")));
        // This cycle stores the PID from the start line in the row before the kill.
        cycle("2026-12-17 10:00:00");
        // Setting c_Stato to F is the request that killProcesses acts on.
        Fixture.sql("UPDATE ORCH_RUN_PROCESSI SET c_Stato = 'F' WHERE c_Run = ?", "K1");

        Processes.killProcesses("ORCH_RUN_PROCESSI");

        assertEquals(List.of("I|Interrotto dall'utente"), Fixture.rows("SELECT c_Stato, c_Esito FROM ORCH_RUN_PROCESSI"));
        // The launcher then logs return code 130 for the stopped script.
        assertTrue(Fixture.waitFor(() -> log().contains("Eseguita RC 130")), log());
    }
}

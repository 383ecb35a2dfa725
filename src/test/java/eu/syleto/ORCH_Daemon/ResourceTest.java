/*
 * Calls wrt_Resources twice and checks ORCH_RISORSE afterwards. One row must remain, its survey
 * time within the last minute, and its CPU and disk percentages within 0 to 100, with the disk
 * above 0 for the configured disk. A path that is no partition must store a NULL disk percentage,
 * again in the single row left after two calls.
 */
package eu.syleto.ORCH_Daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResourceTest {

    @Test
    void wrtResourcesKeepsOneFreshRow() throws Exception {
        Fixture.start();
        String disk = Fixture.shipped().getProperty("disk");
        Resource.wrt_Resources(disk);
        Resource.wrt_Resources(disk);

        List<String> rows = Fixture.rows("SELECT d_survey, p_CPU, p_Disk FROM ORCH_RISORSE");
        assertEquals(1, rows.size());
        String[] row = rows.get(0).split("\\|");
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(row[0]).getTime();
        assertTrue(age >= 0 && age < 60_000, row[0]);
        assertTrue(Double.parseDouble(row[1]) >= 0 && Double.parseDouble(row[1]) <= 100, row[1]);
        assertTrue(Double.parseDouble(row[2]) > 0 && Double.parseDouble(row[2]) <= 100, row[2]);
    }

    @Test
    void wrtResourcesWritesNullForADiskThatIsNoPartition() throws Exception {
        Fixture.start();
        Resource.wrt_Resources(Fixture.shipped().getProperty("disk"));
        Resource.wrt_Resources("no/such/disk");

        assertEquals(List.of("null"), Fixture.rows("SELECT p_Disk FROM ORCH_RISORSE"));
    }
}

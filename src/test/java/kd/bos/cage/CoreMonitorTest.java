/*
 * Pins every thread of this JVM to CPU 0 with taskset and waits for the cage to rewrite t1's quota
 * for one core, then restores all cores.
 */
package kd.bos.cage;

import static kd.bos.cage.CageSwitchTest.quotaOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Following the CPU core count on the real kernel: the quotas follow the cores that this JVM may
 * run on.
 */
class CoreMonitorTest {

    @Test
    void quotasFollowTheCoreCount() throws Exception {
        int cores = Runtime.getRuntime().availableProcessors();
        // With one core, pinning to CPU 0 would change nothing.
        assumeTrue(cores > 1, "needs two cores to take one away");
        CageSwitchTest.turnOn();
        String pid = Files.readSymbolicLink(Paths.get("/proc/self")).toString();
        try {
            taskset("0", pid);
            String quota = "";
            // Polls every 100 ms for up to five seconds; one core at the default 60 % gives 100000
            // * 1 * 60 / 100 = 60000.
            for (int i = 0; i < 50 && !quota.equals("60000"); i++) {
                Thread.sleep(100);
                quota = quotaOf("t1");
            }
            assertEquals("60000", quota);
        } finally {
            // Runs even on failure, so later tests see all cores and the cage off.
            taskset("0-" + (cores - 1), pid);
            CageSwitchTest.turnOff();
        }
    }

    private static void taskset(String cpus, String pid) throws Exception {
        assertEquals(0, new ProcessBuilder("taskset", "-a", "-p", "-c", cpus, pid).inheritIO().start().waitFor());
    }
}

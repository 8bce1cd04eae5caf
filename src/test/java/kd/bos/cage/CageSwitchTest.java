/*
 * Checks on the kernel's cgroup files under CAGE_ROOT_PATH that switching the cage on builds a
 * kd-cage cpu tree with one directory per environment tenant. It also checks that switching off,
 * or listing this app in the switch config, removes that tree. The helpers cfg, cpu and quotaOf,
 * and the turnOn and turnOff methods, are reused by the other cage tests.
 */
package kd.bos.cage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.container.ContainerType;
import kd.bos.cage.container.impl.CageContainerService;
import kd.bos.cage.funswitch.CageSwitch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Detecting cgroup and turning the cage on and off, on the real kernel, through the cgroupfs
 * stand-in (stubs/up.sh).
 */
class CageSwitchTest {

    /**
     * A switch config: the cageSwitch status plus one empty-valued entry per app name; an entry
     * with this app's name turns the cage off.
     */
    static Map<String, String> cfg(String status, String... excludedApps) {
        Map<String, String> cfg = new HashMap<>();
        cfg.put("cageSwitch", status);
        for (String app : excludedApps) {
            cfg.put(app, "");
        }
        return cfg;
    }

    static File cpu(String path) {
        return new File(CageConstants.CAGE_ROOT_PATH + "cpu" + path);
    }

    /**
     * The tenant's cpu.cfs_quota_us holds one number, so only its first line is read.
     */
    static String quotaOf(String tenantId) throws Exception {
        return Files.readAllLines(Paths.get(cpu("/kd-cage/" + tenantId + "/cpu.cfs_quota_us").getPath())).get(0);
    }

    /**
     * Right at first use, as the platform does: the core monitor stops once it finds the switch off.
     */
    @BeforeAll
    static void turnOn() {
        CageSwitch.updatedSwitch(cfg(CageSwitch.ON_STATUS));
    }

    @AfterAll
    static void turnOff() {
        CageSwitch.updatedSwitch(cfg(CageSwitch.OFF_STATUS));
    }

    @Test
    void firstUseFindsTheCoMountedCgroupAndArms() {
        assertTrue(CageSwitch.cgroupRuntimeEnvIsOn());
        assertTrue(cpu("/cpuacct.usage").exists(), CageConstants.CAGE_ROOT_PATH);
        assertFalse(cpu("/kd-cage-test").exists());
    }

    @Test
    void onBuildsEachTenantWithTheDefaultQuotaAndOffRemovesAll() throws Exception {
        // The default quota is 60 % of all cores at 100000 per core, e.g. 4 cores give 100000 * 4
        // * 60 / 100 = 240000.
        String quota = String.valueOf(100000 * Runtime.getRuntime().availableProcessors() * 60 / 100);
        assertEquals(quota, quotaOf("t1"));
        assertEquals(quota, quotaOf("t2"));

        // Off removes the whole kd-cage tree, and on rebuilds it with the default quotas.
        CageSwitch.updatedSwitch(cfg(CageSwitch.OFF_STATUS));
        assertFalse(CageSwitch.isOn());
        assertFalse(cpu("/kd-cage").exists());

        CageSwitch.updatedSwitch(cfg(CageSwitch.ON_STATUS));
        assertTrue(CageSwitch.isOn());
        assertEquals(quota, quotaOf("t1"));
    }

    @Test
    void thisAppsNameTurnsTheCageOffUntilItIsDropped() {
        // Another app's name leaves the cage on.
        CageSwitch.updatedSwitch(cfg(CageSwitch.ON_STATUS, "otherApp"));
        assertTrue(CageSwitch.isOn());

        CageSwitch.updatedSwitch(cfg(CageSwitch.ON_STATUS, CageSwitch.APP_NAME));
        assertFalse(CageSwitch.isOn());
        assertFalse(cpu("/kd-cage").exists());

        // Dropping this app's name turns the cage back on and rebuilds the tenants' task lists.
        CageSwitch.updatedSwitch(cfg(CageSwitch.ON_STATUS));
        assertTrue(CageSwitch.isOn());
        assertTrue(cpu("/kd-cage/t1/tasks").exists());
    }

    @Test
    void pathsOutsideKdCageAreLeftAlone() {
        // Paths outside kd-cage are neither created nor removed: "/other" is not made, and
        // destroying "/" keeps the tenants.
        CageContainerService.getInstance().createContainer(ContainerType.cpu, "/other");
        assertFalse(cpu("/other").exists());
        CageContainerService.getInstance().destroyContainer("/");
        assertTrue(cpu("/kd-cage/t1").exists());
    }
}

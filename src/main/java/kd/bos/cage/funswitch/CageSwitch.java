/*
 * Holds the process-wide on/off state of tenant caging and the listeners told of its changes. At
 * class loading, and only on non-Windows hosts, it probes whether cgroup CPU control is mounted
 * and usable; updatedSwitch acts only if that probe passes, starting from OFF. Each update
 * compares the stored config with the new one, sets the volatile flag read by isOn, and notifies
 * listeners on transitions. A config key equal to this JVM's appName property keeps the switch off
 * for this application.
 */
package kd.bos.cage.funswitch;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.container.ContainerType;
import kd.bos.cage.container.ICageContainerService;
import kd.bos.cage.container.impl.CageContainerService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CageSwitch {

    private CageSwitch(){}

    private static Log log = LogFactory.getLog(CageSwitch.class);

    /**
     * Volatile so that request threads calling isOn see a change made by the thread that runs
     * updatedSwitch.
     */
    private static volatile boolean cageIsOn = false;

    private static String switchDefaultKey = "cageSwitch";

    /**
     * switchCfg is the last applied config; switchCfgLast is a scratch copy used during one
     * update.
     */
    private static Map<String, String> switchCfg = new HashMap<>();
    private static Map<String, String> switchCfgLast = new HashMap<>();

    private static List<ICageSwitchStatusListener> listenerList = new ArrayList<>();
    //JVM 的应用名，配置中含有该应用名时，该应用下开关状态为不启用（OFF）；
    //可用于个别应用的隔离；
    public static final String APP_NAME = System.getProperty("appName", "Unknown");

    public static final String ON_STATUS = "ON";
    public static final String OFF_STATUS = "OFF";

    private static final String CHECK_RUNTIME_ENV_CGROUP_SHELL_CMD = "/bin/bash -c  mount cgroup";
    private static final String KEYWORD_CHECK_CGROUP_RUNTIME_ENV = "cpu,cpuacct type cgroup";

    private static final String FLAG_TEST_CAGE_ID = "kd-cage-test";

    /**
     * Set only by the static initializer; when false, updatedSwitch ignores every update and isOn
     * stays false.
     */
    private static boolean cgroupRuntimeEnv = false;

    static {

        // File.separator is "/" on Unix-like systems, so Windows hosts skip the probe and caging
        // stays unavailable.
        if ("/".equals(File.separator)) {
            try {
                //检测非Windows的机器上执行 /bin/bash -c mount cgroup
                //结果是否存在cpu,cpuacct,判断cgroup是否开启，得到cgroup的挂载路径,以便后续步骤继续。
                boolean checkResult = checkCgroupRuntimeEnv();
                if (checkResult) {
                    //操作系统已开启cgroup。
                    cgroupRuntimeEnv = true;
                    // Seeding the key with OFF gives the first update a previous status to compare
                    // with.
                    switchCfg.put(switchDefaultKey, OFF_STATUS);
                    registerSwitchStatusListeners();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

    }

    public static void updatedSwitch(Map<String, String> newCfg) {
        if (!cgroupRuntimeEnv) {
            return;
        }
        switchCfgLast.clear();
        switchCfgLast.putAll(switchCfg);

        // The first update sees OFF from the seed. newCfg is expected to carry the cageSwitch key
        // as well, since its value is compared below.
        String switchHisStatus = switchCfgLast.get(switchDefaultKey);
        String switchCurrentStatus = newCfg.get(switchDefaultKey);

        // Example: stored OFF and new {cageSwitch=ON} without this app's name turns caging on and
        // notifies listeners with ON. If the app name is a key, the flag stays off.
        if (switchHisStatus.equals(OFF_STATUS) && switchCurrentStatus.equals(ON_STATUS)) {
            //从关-->开。
            if (newCfg.containsKey(APP_NAME)) {
                cageIsOn = false;
                // Returning here skips storing newCfg, so the stored status stays OFF and the next
                // ON update is again judged as a switch from off to on.
                return;
            } else {
                cageIsOn = true;
                listenerList.forEach(ls -> ls.notify(ON_STATUS));
            }

        } else if (switchHisStatus.equals(ON_STATUS) && switchCurrentStatus.equals(OFF_STATUS)) {
            //从开-->关。
            cageIsOn = false;

            // Listeners hear OFF even when this app was already excluded and the flag was already
            // false.
            listenerList.forEach(ls -> ls.notify(OFF_STATUS));

        } else if (switchHisStatus.equals(ON_STATUS) && switchCurrentStatus.equals(ON_STATUS)) {
            //开关保持开启，根据本应用是否被排除决定关闭或重新开启。
            if (newCfg.containsKey(APP_NAME)) {
                // An excluded app is switched off and listeners are told OFF on every such update,
                // whether or not it was already off.
                cageIsOn = false;
                listenerList.forEach(ls -> ls.notify(OFF_STATUS));
            } else {
                // Re-enables only when the previous config had this app's name as a key and the
                // new one does not. Otherwise ON to ON leaves the flag unchanged.
                if (switchCfgLast.containsKey(APP_NAME) && !newCfg.containsKey(APP_NAME)) {
                    cageIsOn = true;
                    listenerList.forEach(ls -> ls.notify(ON_STATUS));
                }
            }

        }

        // Any other pair, such as OFF to OFF or values other than ON and OFF, changes no flag but
        // is still stored. A fresh map holds a copy of newCfg's entries rather than the caller's
        // map.
        switchCfg = new HashMap<>();
        switchCfg.putAll(newCfg);

    }

    public static boolean isOn() {

        return cageIsOn;

    }

    public static boolean cgroupRuntimeEnvIsOn() {

        return cgroupRuntimeEnv;

    }

    private static void registerSwitchStatusListeners() {
        // Listeners come from ServiceLoader provider entries and are loaded once, only when cgroup
        // is available.
        ServiceLoader<ICageSwitchStatusListener> listeners = ServiceLoader.load(ICageSwitchStatusListener.class);
        listeners.forEach(ls -> listenerList.add(ls));
    }


    /**
     * Returns true only if the mount output shows the cpu,cpuacct cgroup, the command exits in
     * time, and a test container's tasks file appears. On success it also starts CPU core
     * monitoring.
     */
    private static boolean checkCgroupRuntimeEnv() {
        Process process = null;
        boolean cgroupOk = false;
        String cgroupPath = "";
        try {
            process = Runtime.getRuntime().exec(CHECK_RUNTIME_ENV_CGROUP_SHELL_CMD);
            try (InputStream is = process.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr)
            ) {
                String result;
                // Reading stops at the first line with the keyword; the process may still be
                // running, hence the bounded wait below.
                while ((result = br.readLine()) != null) {
                    if (result.contains(KEYWORD_CHECK_CGROUP_RUNTIME_ENV)) {
                        cgroupPath = result;
                        break;
                    }
                }
                // waitFor returns false if the command has not exited within one second, which
                // counts as failure even when a line matched.
                boolean execResult =  process.waitFor(1, TimeUnit.SECONDS);
                if (execResult && StringUtils.isNotEmpty(cgroupPath)) {
                    // Example: the line "cgroup on /sys/fs/cgroup/cpu,cpuacct type cgroup (rw)"
                    // gives start at /sys and end at the slash before cpu,cpuacct, keeping
                    // /sys/fs/cgroup/ with its trailing slash.
                    int start = cgroupPath.indexOf("/");
                    int end = cgroupPath.lastIndexOf("/");
                    //获取到的cgroup path 字符窜形如： /sys/fs/cgroup/cpu,cpuacct -- 从第一个/ 到最后一个/截取cgroup目录路径
                    cgroupPath = cgroupPath.substring(start, end + 1);
                    // The shared root path is set here and stays set even if the checks below
                    // fail.
                    CageConstants.CAGE_ROOT_PATH = cgroupPath;
                    StringBuilder cagePath = new StringBuilder(CageConstants.CAGE_ROOT_PATH);
                    // cagePath becomes root, then the cpu container type, then /kd-cage-test: the
                    // directory the test container should occupy.
                    cagePath.append(ContainerType.cpu.toString()).append("/").append(FLAG_TEST_CAGE_ID);
                    ICageContainerService containerService = CageContainerService.getInstance();
                    //在cpu 控制器下创建测试容器kd-cage-test
                    containerService.createContainer(ContainerType.cpu,File.separator+FLAG_TEST_CAGE_ID);
                    //校验是否创建成功
                    String tasksFile = cagePath.append(CageConstants.TASKS_FILE_NAME).toString();
                    File tasks = new File(tasksFile);
                    // A missing tasks file means the container directory was not made, so cgroup
                    // counts as unavailable. cagePath already has the tasks file name appended, so
                    // the log shows the full file path.
                    if (!tasks.exists()) {
                        log.error("Cage create test container path ={} ,failure",cagePath.toString());
                        return cgroupOk;
                    }
                    // Cleanup failures are only logged and do not change the result.
                    try {
                        //删除测试容器 kd-cage-test
                         containerService.destroyContainer(File.separator+FLAG_TEST_CAGE_ID);
                        //删除容器 kd-cage
                        containerService.destroyContainer(CageConstants.FLAG_ROOT_CAGE_PATH_START);
                    } catch (Exception e) {
                        log.error(e);
                    }

                    //监听CPU逻辑核心数变化；
                    containerService.monitorCpuCoreNumberChanged();
                    cgroupOk = true;
                } else {
                    log.error("Cage mount cgroup cmd error! Return result={} and var cgroupPath={}", execResult, cgroupPath);
                }
            } catch (Exception e) {
                log.error(e);
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            // The child process is destroyed on every path, including the early return and
            // exceptions.
            if(process != null){
                try{
                   process.destroy();
                }catch (Exception e){
                    log.error(e);
                }
            }
        }
        return cgroupOk;

    }


}

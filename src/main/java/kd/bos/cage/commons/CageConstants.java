/*
 * Path pieces for cgroup files: the mount root, the required prefix of tenant container paths, and
 * the tasks file name.
 */
package kd.bos.cage.commons;

import java.io.File;

public class CageConstants
{
    /**
     * Linux文件分隔符
     */
    public static final String CAGE_LINUX_FILE_SEPARATOR = "/";
    
    private CageConstants()
    {
    }
    
    public static String CAGE_ROOT_PATH = "/sys/fs/cgroup/";
    
    public static final String FLAG_ROOT_CAGE_ID = "kd-cage";
    
    /**
     * Evaluates to "/kd-cage"; the container service refuses container paths that do not start
     * with it.
     */
    public static final String FLAG_ROOT_CAGE_PATH_START = CAGE_LINUX_FILE_SEPARATOR + FLAG_ROOT_CAGE_ID;
    
    public static final String TASKS_FILE_NAME = File.separator + "tasks";
}

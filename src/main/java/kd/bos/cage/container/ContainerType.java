/*
 * Resource kinds used as map keys; the name cpu also serves as the cgroup directory segment, as in
 * /sys/fs/cgroup/cpu.
 */
package kd.bos.cage.container;

public enum ContainerType {

    cpu,mem,tenant;

}

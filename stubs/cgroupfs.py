#!/usr/bin/python3
"""Stand-in for a cgroup v1 hierarchy with cpu and cpuacct mounted together, which this machine
lacks: it mounts them as two hierarchies. A FUSE file system (Debian's python3-fusepy) that serves
both real hierarchies as one directory tree, so the kernel really throttles and accounts:
mkdir and rmdir act in both, cpuacct.* files come from cpuacct and the rest from cpu, writes to
tasks and cgroup.procs go to both, truncate does nothing (cgroup files take each write whole).

Usage: cgroupfs.py <mount point>   (as root; stays in the foreground)
"""
import os
import sys

from fusepy import FUSE, Operations

CPU, CPUACCT = "/sys/fs/cgroup/cpu", "/sys/fs/cgroup/cpuacct"
MEMBERSHIP = ("tasks", "cgroup.procs")


def real(path):
    return (CPUACCT if os.path.basename(path).startswith("cpuacct.") else CPU) + path


class CgroupFs(Operations):
    use_ns = True

    def getattr(self, path, fh=None):
        st = os.lstat(real(path))
        return {key: getattr(st, key) for key in ("st_mode", "st_nlink", "st_uid", "st_gid", "st_size",
                                                  "st_atime", "st_mtime", "st_ctime")}

    def readdir(self, path, fh):
        accounting = [name for name in os.listdir(CPUACCT + path) if name.startswith("cpuacct.")]
        return [".", ".."] + os.listdir(CPU + path) + accounting

    def mkdir(self, path, mode):
        for root in (CPU, CPUACCT):
            os.mkdir(root + path, mode)

    def rmdir(self, path):
        for root in (CPU, CPUACCT):
            os.rmdir(root + path)

    def open(self, path, flags):
        os.lstat(real(path))
        return 0

    def read(self, path, size, offset, fh):
        with open(real(path), "rb") as f:
            return f.read()[offset:offset + size]

    def write(self, path, data, offset, fh):
        name = os.path.basename(path)
        for target in ([root + path for root in (CPU, CPUACCT)] if name in MEMBERSHIP else [real(path)]):
            fd = os.open(target, os.O_WRONLY)
            try:
                os.write(fd, data)
            finally:
                os.close(fd)
        return len(data)

    def truncate(self, path, length, fh=None):
        return 0


if __name__ == "__main__":
    FUSE(CgroupFs(), sys.argv[1], foreground=True, direct_io=True, fsname="cgroupfs",
         attr_timeout=0, entry_timeout=0)

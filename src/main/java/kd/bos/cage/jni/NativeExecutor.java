package kd.bos.cage.jni;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Answers what the JVM does not: the Linux id of the calling thread, which cgroup tasks files take.
 */
public class NativeExecutor {

    /**
     * Links to "<pid>/task/<tid>" of the thread that reads it.
     */
    private static final String THREAD_SELF = "/proc/thread-self";

    public static NativeExecutor getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final NativeExecutor instance = new NativeExecutor();
    }

    private NativeExecutor() {
    }

    /**
     * @return Linux id of the calling thread
     * @throws IOException when /proc/thread-self cannot be read
     */
    public int getCurrentThreadPid() throws IOException {
        return Integer.parseInt(Files.readSymbolicLink(Paths.get(THREAD_SELF)).getFileName().toString());
    }
}

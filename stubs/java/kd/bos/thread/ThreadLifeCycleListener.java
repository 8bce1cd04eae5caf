package kd.bos.thread;

/**
 * Stand-in for the platform's thread pool hook, which is not served: the pool loads its listeners
 * with ServiceLoader and calls start() before and end() after each task, on the task's thread.
 */
public interface ThreadLifeCycleListener {

    void start();

    void end();
}

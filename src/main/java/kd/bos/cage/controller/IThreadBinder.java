/*
 * Contract for attaching the current thread to a container and detaching it.
 */
package kd.bos.cage.controller;

public interface IThreadBinder {

    void bindThreadToContainer();

    void unBindThreadFromContainer();

}

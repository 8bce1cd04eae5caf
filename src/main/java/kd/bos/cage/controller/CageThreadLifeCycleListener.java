/*
 * Thread lifecycle hooks that bind each thread to its tenant's container at start and unbind it at
 * end, only while the cage switch is on.
 */
package kd.bos.cage.controller;

import kd.bos.cage.controller.impl.ThreadBinder;
import kd.bos.cage.funswitch.CageSwitch;
import kd.bos.thread.ThreadLifeCycleListener;

public class CageThreadLifeCycleListener implements ThreadLifeCycleListener {

    @Override
    public void start() {
        if (CageSwitch.isOn()) {
            ThreadBinder.getInstance().bindThreadToContainer();
        }
    }

    @Override
    public void end() {
        if (CageSwitch.isOn()) {
            ThreadBinder.getInstance().unBindThreadFromContainer();
        }
    }

}

/*
 * Dubbo provider-side filter that, while the cage switch is on, binds the thread handling each
 * call to its tenant's container before the call and unbinds it afterwards.
 */
package kd.bos.cage.controller;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.cage.controller.impl.ThreadBinder;
import kd.bos.cage.funswitch.CageSwitch;

@Activate(group = {"provider"},order = -8001)
public class CageDubboFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (CageSwitch.isOn()) {
            ThreadBinder.getInstance().bindThreadToContainer();
        }
        try {
            return invoker.invoke(invocation);
        } finally {
            if (CageSwitch.isOn()) {
                ThreadBinder.getInstance().unBindThreadFromContainer();
            }
        }
    }

}

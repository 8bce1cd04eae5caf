/*
 * Reacts to a cage switch status change by removing the whole /kd-cage cpu tree, then rebuilding
 * every tenant's container only when the new status is on, so any other status leaves no tenant
 * groups.
 */
package kd.bos.cage.container.impl;

import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.container.ICageContainerService;
import kd.bos.cage.funswitch.CageSwitch;
import kd.bos.cage.funswitch.ICageSwitchStatusListener;

public class CageContainerSwitchListener implements ICageSwitchStatusListener {
    @Override
    public void notify(String newStatus) {
        ICageContainerService containerService = CageContainerService.getInstance();
        containerService.destroyContainer(CageConstants.FLAG_ROOT_CAGE_PATH_START);
        if (CageSwitch.ON_STATUS.equals(newStatus)) {
            containerService.buildAllTenantContainers();
        }
    }
}

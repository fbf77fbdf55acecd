/*
 * Stand-in for the host's kd.bos.mservice.ServiceInfoFactory (the cluster's service registry): the live
 * instances of this cluster. Here only this node runs, so the list holds this node's instance
 * (kd.bos.instance.Instance.getInstanceId()).
 */
package kd.bos.mservice;

import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;

public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    private ServiceInfoFactory() {
    }

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        return Collections.singletonList(new ServiceInfo(Instance.getInstanceId()));
    }
}

/*
 * Stand-in for the host's kd.bos.mservice.monitor.ServiceInfo: one live instance of the cluster, known by
 * its instance id.
 */
package kd.bos.mservice.monitor;

public class ServiceInfo {

    private final String instanceId;

    public ServiceInfo(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}

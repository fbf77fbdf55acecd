/*
 * Stand-in for the host's kd.bos.instance.Instance: this node's cluster name and instance id, from the
 * system properties "clusterName" and "instanceId" (set by the launcher or a test).
 */
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {

    private Instance() {
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "mc");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", "mc-" + ManagementFactory.getRuntimeMXBean().getName());
    }
}

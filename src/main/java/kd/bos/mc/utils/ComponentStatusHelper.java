/*
 * Checks the configuration center, Redis and message queue of one environment, reading connection
 * strings from an EnvironmentConfigHelper built in the constructor for the same environment id.
 */
package kd.bos.mc.utils;

import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.utils.mq.MQUtils;
import kd.bos.mc.utils.redis.RedisClient;

public class ComponentStatusHelper {

    private long envId;

    private EnvironmentConfigHelper configHelper;

    public ComponentStatusHelper(long envId) {
        this.envId = envId;
        configHelper = new EnvironmentConfigHelper(envId);
    }

    public void checkConfigurationCenterStatus() {
        new McDeploySender(envId);
    }

    public void checkRedisStatus() {
        String connection = configHelper.getRedisSessionConnection();

        // try-with-resources closes the client even when test throws.
        try (RedisClient client = new RedisClient(connection)) {
            client.test();
        }
    }

    public void checkMQStatus() {
        MQUtils.testConnect(configHelper.getMQConnection());
    }
}

/*
 * Stand-in for the host's kd.bos.schedule.server.JobDispatcherProxy: the scheduler's plans and jobs,
 * kept in memory by id (shared by every proxy); delete removes them.
 */
package kd.bos.schedule.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JobDispatcherProxy {

    private static final Set<String> PLANS = ConcurrentHashMap.newKeySet();
    private static final Set<String> JOBS = ConcurrentHashMap.newKeySet();

    public void savePlan(String planId) {
        PLANS.add(planId);
    }

    public void saveJob(String jobId) {
        JOBS.add(jobId);
    }

    public boolean existsPlan(String planId) {
        return PLANS.contains(planId);
    }

    public boolean existsJob(String jobId) {
        return JOBS.contains(jobId);
    }

    public void deletePlan(String planId) {
        PLANS.remove(planId);
    }

    public void deleteJob(String jobId) {
        JOBS.remove(jobId);
    }
}

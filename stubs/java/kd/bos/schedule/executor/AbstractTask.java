/*
 * Stand-in for the host's kd.bos.schedule.executor.AbstractTask: the base of a scheduled task that the
 * host scheduler creates by class name and runs with the request context and the job's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}

/*
 * Stand-in for the host's kd.bos.threads.impl.RequestContextRunnable: runs a task with a given request
 * context as the thread's current one, and clears it afterwards.
 */
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

    private final Runnable task;
    private final RequestContext context;

    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public void run() {
        RequestContext.set(context);
        try {
            task.run();
        } finally {
            RequestContext.set(null);
        }
    }
}

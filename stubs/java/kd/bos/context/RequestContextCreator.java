/*
 * Stand-in for the host's kd.bos.context.RequestContextCreator: makes the context a pooled thread runs with
 * (a copy of the calling thread's context).
 */
package kd.bos.context;

public class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}

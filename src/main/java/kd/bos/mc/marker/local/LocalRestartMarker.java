/*
 * Local restart marker keyed restart_<accountId>_<envNum>, matching the key Markers caches it
 * under. Release therefore removes the right entry.
 */
package kd.bos.mc.marker.local;

import kd.bos.context.RequestContext;

public class LocalRestartMarker extends LocalMarker {
    public LocalRestartMarker(String envNum) {
        super(envNum);
    }

    @Override
    public String getKey() {
        return "restart_" + RequestContext.get().getAccountId() + "_" + envNum;
    }
}

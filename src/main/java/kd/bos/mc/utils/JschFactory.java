/*
 * Hands out JschUtils instances that are already connected, either for a stored machine, looked up
 * by id or passed directly, or for raw credentials. Any JSchException during connect is rethrown
 * as an unchecked KDException with error code 701 carrying the original message, so callers need
 * no JSch handling.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.JSchException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;

public class JschFactory {

    public static JschUtils getJschUtils(long machineId) {
        return getJschUtils(MachineService.get(machineId));
    }

    public static JschUtils getJschUtils(Machine machine) {
        // Machine-based connections default to a 60000 timeout.
        return getJschUtils(machine, 60000);
    }

    public static JschUtils getJschUtils(Machine machine, int timeout) {
        JschUtils jschUtils = new JschUtils(machine);
        jschUtils.setTimeout(timeout);
        try {
            jschUtils.connect();
        } catch (JSchException exception) {
            throw new KDException(exception, new ErrorCode(String.valueOf(701), exception.getMessage()));
        }
        return jschUtils;
    }

    public static JschUtils getJschUtils(String ip, int port, String username, String password) {
        // The constructor takes username and password before ip and port, unlike this method's
        // parameter order; no timeout is set here.
        JschUtils jschUtils = new JschUtils(username, password, ip, port);
        try {
            jschUtils.connect();
        } catch (JSchException exception) {
            throw new KDException(exception, new ErrorCode(String.valueOf(701), exception.getMessage()));
        }
        return jschUtils;
    }
}

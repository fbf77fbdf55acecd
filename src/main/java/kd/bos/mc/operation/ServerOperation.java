/*
 * Chooses the file operation implementation for a server type: Linux uses the machine for an SSH
 * client, Windows needs no arguments and works on the local filesystem, and OpenResty uses the
 * server URL. Values a type does not use are ignored, and each call builds a new implementation
 * whose close the caller must run.
 */
package kd.bos.mc.operation;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.mode.Machine;

/**
 * 服务器操作对应方式
 *
 */
public class ServerOperation {

    private final Machine machine;
    private final Server server;
    private final String nginxServer;

    public ServerOperation(Server server, Machine machine, String nginxServer) {
        this.machine = machine;
        this.server = server;
        this.nginxServer = nginxServer;
    }

    /**
     * Any enum constant without a case throws UnsupportedOperationException with a localized
     * message.
     */
    public IServerOperation getValidateServerOperation() {
        switch (this.server) {
            case LINUX:
                return LinuxOperation.getInstance(machine);
            case WINDOWS:
                return WindowsOperation.getInstance();
            case OPENRESTY:
                return OpenRestyOperation.getInstance(nginxServer);
            default:
                throw new UnsupportedOperationException(ResManager.loadKDString("暂不支持该服务器类型。", "ServerOperation_0", "bos-mc-core"));
        }
    }

    /**
     * Convenience for the common one-shot use, equivalent to constructing and immediately
     * resolving.
     */
    public static IServerOperation getInstance(Server server, Machine machine, String nginxServer) {
        return new ServerOperation(server, machine, nginxServer)
                .getValidateServerOperation();
    }
}

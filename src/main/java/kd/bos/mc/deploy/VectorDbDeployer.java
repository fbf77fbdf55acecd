/*
 * Publishes a tenant's vector database connection as host, port, user and password keys, taken
 * from the record VectorDbService returns for the tenant id. The tenant alias is turned into an
 * id, the record is loaded, its url is parsed into addresses, and only the first address supplies
 * host and port. When no record exists, nothing is written.
 */
package kd.bos.mc.deploy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCAddress;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.VectorDbService;

public class VectorDbDeployer extends AbstractTenantDeployer {

    /**
     * 向量数据库配置项
     */
    private static final String KEY_HOST = "milvus.host";
    private static final String KEY_PORT = "milvus.port";
    private static final String KEY_USER = "milvus.user";
    private static final String KEY_PSD = "milvus.passwd";

    /**
     * 构造函数
     *
     * @param sender      配置发布器
     * @param tenantAlias 租户别名
     */
    public VectorDbDeployer(McDeploySender sender, String tenantAlias) {
        super(sender, tenantAlias);
    }

    @Override
    public Set<String> initCustomKeys() {
        // All four keys are declared even when doDeploy later finds no record and writes none of
        // them.
        return new HashSet<>(getTenantConfigKeys(getTenantAlias(), KEY_HOST, KEY_PORT, KEY_USER, KEY_PSD));
    }

    @Override
    public void doDeploy() throws Exception {
        String tenantAlias = getTenantAlias();
        long tenantId = TenantService.getTenantIdByNumber(tenantAlias);
        DynamicObject vectorDb = VectorDbService.get4Deploy(tenantId);
        if (Objects.isNull(vectorDb)) {
            // No record means an early return: no keys are written or removed by this method.
            return;
        }

        String url = vectorDb.getString("url");
        List<MCAddress> addresses = MCAddress.convert(url);
        // Only the first parsed address is published; an empty list from convert makes get(0)
        // throw IndexOutOfBoundsException.
        MCAddress address = addresses.get(0);
        Map<String, String> configMap = new HashMap<>(4);
        configMap.put(KEY_HOST, address.getHost());
        // The port is stored as its decimal text, e.g. 19530 becomes "19530".
        configMap.put(KEY_PORT, String.valueOf(address.getPort()));
        configMap.put(KEY_USER, vectorDb.getString("username"));
        configMap.put(KEY_PSD, vectorDb.getString("password"));
        doDeploy(tenantAlias, configMap);
    }

}

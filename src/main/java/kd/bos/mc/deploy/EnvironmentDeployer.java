/*
 * Runs a full deployment for one environment. It builds a McDeploySender for the environment and a
 * fixed list of deployers: base core, base tenant (given the environment's tenant ids) and cluster
 * config. doDeploy clears entity metadata and deploy caches and runs each deployer in turn,
 * collecting exception messages instead of stopping. It then shuts the sender down. doReport joins
 * the non-empty deployer reports with those collected errors, and initCustomKeys unions the keys
 * of all deployers.
 */
package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.deploy.exception.UnsupportedNacosException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.TenantService;
import kd.bos.util.StringUtils;

public class EnvironmentDeployer extends AbstractMcDeployer {

    private DynamicObject env;
    private McDeploySender sender;
    private List<AbstractMcDeployer> deployers = new ArrayList<>(4);
    /**
     * Messages from deployers that failed in doDeploy; doReport appends them, so errors appear in
     * a report only after doDeploy has run.
     */
    private List<String> errors = new ArrayList<>(4);

    public EnvironmentDeployer(DynamicObject env) {
        // The deploy type is looked up from the environment id.
        this(env, McDeploySender.getDeployType(env.getLong("id")));
    }

    public EnvironmentDeployer(DynamicObject env, McDeploySender.McDeployType deployType) {
        this.env = env;
        this.sender = new McDeploySender(env.getLong("id"), deployType);
        initDeployers();
    }
    
    public DynamicObject getEnv() {
        return env;
    }

    private void initDeployers() {
        BaseCoreDeployer baseCoreDeployer = new BaseCoreDeployer(sender);
        deployers.add(baseCoreDeployer);
        BaseTenantDeployer baseTenantDeployer = new BaseTenantDeployer(sender);
        // Tenant ids of this environment, passed as a set to the base tenant deployer.
        List<Long> tenantIds = TenantService.getTenantIds(sender.getEnvId());
        baseTenantDeployer.setTenantIds(new HashSet<Long>(tenantIds));
        deployers.add(baseTenantDeployer);
        // common_conf_entity
        ClusterConfigDeployer clusterConfigDeployer = new ClusterConfigDeployer(sender, env);
        // When this runs, the cluster deployer is not yet in the list, so the set is the union of
        // the base core and base tenant keys only.
        clusterConfigDeployer.setUnComparedKeys(initCustomKeys());
        deployers.add(clusterConfigDeployer);
    }
    
    /**
     * 获取比对列表
     */
    public List<Pair<String, String>> getCompareList() throws UnsupportedNacosException {
        for (AbstractMcDeployer deployer : deployers) {
            // Only the cluster deployer produces a comparison; the first one found is used.
            if (deployer instanceof ClusterConfigDeployer) {
                return ((ClusterConfigDeployer) deployer).getCompareReport();
            }
        }
        return new ArrayList<>();
    }
    
    @Override
    public Set<String> initCustomKeys() {
        Set<String> customKeys = new HashSet<>();
        for (AbstractMcDeployer deployer : deployers) {
            customKeys.addAll(deployer.initCustomKeys());
        }
        return customKeys;
    }

    @Override
    public void doDeploy() {
        // Drops local metadata for the connection and data center entities and clears the deploy
        // cache before any deployer reads them.
        EntityMetadataCache.removeDataEntityTypeLocalCache("mc_dbconnection_entity");
        EntityMetadataCache.removeDataEntityTypeLocalCache("mc_datacenter_entity");
        DeployCacheManager.clearCache();
        for (AbstractMcDeployer deployer : deployers) {
            try {
                deployer.doDeploy();
            } catch (Exception e) {
                // Only the message is kept, and a failure in one deployer does not stop the later
                // ones.
                errors.add(e.getMessage());
            }
        }
        try {
            // Shutdown runs after every deployer, even after failures; a failure in shutdown
            // itself is rethrown wrapped.
            sender.shutdown();
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("集群发布功能异常。", "EnvironmentDeployer_0", "bos-mc-core", new Object[0]), e);
        }
    }

    @Override
    public String doReport() {
        List<String> reports = new ArrayList<>();
        for (AbstractMcDeployer deployer : deployers) {
            String rep = deployer.doReport();
            if (StringUtils.isNotEmpty(rep)) {
                reports.add(rep);
            }
        }
        reports.addAll(errors);
        return doReport(reports);
    }

}

/*
 * Form plugin for choosing a cluster, a tenant and a data center, then opening a guard URL built
 * from them. The tenant and data center lookups pass through beforeF7Select, which refuses each
 * lookup until its parent field is filled and otherwise narrows the list to the parent's records.
 * propertyChanged clears the child field when a parent changes, so a stale tenant or data center
 * is not kept. After a successful confirm operation, afterDoOperation reads the cluster's domain
 * context URL, puts the tenant number into it, opens the result with the user and data center key,
 * and closes the view.
 */
package kd.bos.mc.main;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

/**
 * 苍穹卫士入口界面：选择集群、租户、数据中心后打开卫士地址
 *
 */
public class McCosmicGuard extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_USER = "user";
    private static final String KEY_CLUSTER = "cluster";
    private static final String KEY_TENANT = "tenant";
    private static final String KEY_DATACENTER = "datacenter";
    private static final String OP_CONFIRM = "confirm";
    private static final String TAG_SUFFIX = "/";
    private static final String TENANT_CODE_PAYLOAD = "{tenantCode}";
    /**
     * Braces are escaped because replaceAll reads its first argument as a regular expression,
     * where an unescaped "{" starts a quantifier; the plain form above is only used for the
     * contains check.
     */
    private static final String TENANT_CODE_PAYLOAD_REGEX = "\\{tenantCode\\}";

    private static final Logger LOG = LoggerBuilder.getLogger(McCosmicGuard.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 租户 & 数据中心
        BasedataEdit tenantEdit = this.getControl(KEY_TENANT);
        // Only these two lookups are filtered; the cluster lookup is left to its default list.
        tenantEdit.addBeforeF7SelectListener(this);
        BasedataEdit datacenterEdit = this.getControl(KEY_DATACENTER);
        datacenterEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        final DynamicObject dataEntity = this.getModel().getDataEntity();

        // Dispatch is by the property name of the lookup being opened, and any other key is
        // ignored.
        switch (key) {
            case KEY_TENANT:
                beforeTenantF7Select(e, dataEntity);
                break;
            case KEY_DATACENTER:
                beforeDatacenterF7Select(e, dataEntity);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新数据
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // An event with no change entries returns early, so no field is cleared without a real
        // change.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        final String key = e.getProperty().getName();
        switch (key) {
            case KEY_CLUSTER: {
                // The tenant lookup is filtered by cluster, so a new cluster makes the old tenant
                // invalid.
                this.getModel().setValue(KEY_TENANT, null);
                break;
            }
            case KEY_TENANT: {
                this.getModel().setValue(KEY_DATACENTER, null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        final String key = e.getOperateKey();
        // 确认
        if (StringUtils.equals(key, OP_CONFIRM)) {
            final OperationResult result = e.getOperationResult();
            // A null or failed result does nothing, and the view stays open.
            if (result != null && result.isSuccess()) {
                final DynamicObject dataEntity = this.getModel().getDataEntity();
                // 获取集群
                    long cluster = DynamicObjectUtils.getPkValue(dataEntity, KEY_CLUSTER);
                    // The cluster's primary key selects the URL template; if it is blank, a tip is
                    // shown and the view stays open.
                    final String domainContextUrl = EnvironmentService.getDomainContextUrl(cluster);
                if (StringUtils.isBlank(domainContextUrl)) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选集群domain.contextUrl配置异常，请重新检查。","McCosmicGuard_0", "bos-mc-core", new Object[0]));
                    return;
                }
                // Example: a context URL ending in "/{tenantCode}/" with tenant number T01 becomes
                // one ending in "/T01".
                final String urlPrefix = getUrlPrefix(dataEntity, domainContextUrl);
                final String user = DynamicObjectUtils.getString(dataEntity, KEY_USER);
                // The data center's primary key is passed as the account id, in string form, next
                // to the prefix and the user field.
                final long accountId = DynamicObjectUtils.getPkValue(dataEntity, KEY_DATACENTER);
                
                final String guardUrl = UserUtils.getGuardUrl(urlPrefix, user, String.valueOf(accountId));
                // The URL is opened through this view before the view is closed.
                this.getView().openUrl(guardUrl);
                // 关闭当前视图
                this.getView().close();
            }
        }
    }

    /**
     * 选择租户
     *
     * @param e
     * @param dataEntity
     */
    private void beforeTenantF7Select(final BeforeF7SelectEvent e, final DynamicObject dataEntity) {
        // 获取集群
        final DynamicObject cluster = DynamicObjectUtils.getDynamicObject(dataEntity, KEY_CLUSTER);
        if (cluster == null) {
            // With no cluster, a tip is shown for 4500 ms and the lookup is cancelled rather than
            // showing tenants of every cluster.
            this.getView().showTipNotification(ResManager.loadKDString("请先录入集群。","McCosmicGuard_1", "bos-mc-core", new Object[0]), 4500);
            e.setCancel(true);
            return;
        }

        long clusterId = DynamicObjectUtils.getPkValue(cluster);
        // Only tenants whose cluster field equals the chosen cluster's key are offered.
        QFilter filter = new QFilter(KEY_CLUSTER, "=", clusterId);
        List<QFilter> filters = Collections.singletonList(filter);
        addCustomFilters(e, filters);
    }

    /**
     * 选择数据中心
     *
     * @param e
     * @param dataEntity
     */
    private void beforeDatacenterF7Select(final BeforeF7SelectEvent e, final DynamicObject dataEntity) {
        // 获取租户
        final DynamicObject tenant = DynamicObjectUtils.getDynamicObject(dataEntity, KEY_TENANT);
        if (tenant == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入租户。","McCosmicGuard_2", "bos-mc-core", new Object[0]), 4500);
            e.setCancel(true);
            return;
        }

        List<QFilter> filters = new ArrayList<>(2);
        long tenantId = DynamicObjectUtils.getPkValue(tenant);
        filters.add(new QFilter("tenantid", "=", tenantId));
        // A data center must belong to the chosen tenant and be enabled; both filters go in the
        // same list.
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        addCustomFilters(e, filters);
    }

    /**
     * 构造环境地址, 负载为租户code时, 转换为实际租户code
     *
     * @return
     */
    private String getUrlPrefix(DynamicObject dataEntity, String domainContextUrl) {
        final DynamicObject tenant = DynamicObjectUtils.getDynamicObject(dataEntity, KEY_TENANT);
        // The tenant's number is the text that replaces the placeholder.
        final String tenantNumber = DynamicObjectUtils.getString(tenant, "number");

        String urlPrefix = domainContextUrl;

        if (urlPrefix.contains(TENANT_CODE_PAYLOAD)) {
            // Every occurrence of the placeholder is replaced, not only the first.
            urlPrefix = urlPrefix.replaceAll(TENANT_CODE_PAYLOAD_REGEX, tenantNumber);
        }
        // 去除末尾的斜杠
        if (urlPrefix.endsWith(TAG_SUFFIX)) {
            // Only one trailing slash is removed, so "x//" becomes "x/".
            urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
        }

        return urlPrefix;
    }

    /**
     * 通过反射调用setCustomQFilters设置F7自定义过滤条件
     *
     * @param e
     * @param filters
     */
    private void addCustomFilters(BeforeF7SelectEvent e, List<QFilter> filters) {
        final String methodName = "setCustomQFilters";
        try {
            // getDeclaredMethod looks only at the event's runtime class, not at inherited methods,
            // so the method has to be declared on that exact class.
            Method method = e.getClass().getDeclaredMethod(methodName, List.class);
            method.invoke(e, filters);
        } catch (Exception ex) {
            // Any failure is logged with the method name and message and is not rethrown, so the
            // lookup opens without these filters.
            LOG.error(ResManager.loadKDString("方法{}调用失败：{}","McCosmicGuard_3", "bos-mc-core", new Object[0]), methodName, ex.getMessage());
        }
    }

}

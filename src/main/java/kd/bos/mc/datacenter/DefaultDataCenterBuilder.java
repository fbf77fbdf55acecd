/*
 * Fills the DataCenter passed to the constructor step by step; each step returns the builder so
 * calls can be chained, and create returns that same object. createDbCenterTemplate must run
 * before createDataBase. It loads the child templates sorted by primary key, appends the given
 * template last, and keeps the list; createDataBase then walks that list and builds one DataBase
 * for each entry row that adds at least one db key not seen earlier. A null argument to isDefault
 * or isEnable, an unknown tenant number, or a non-null company leaves the matching field
 * unchanged.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.DbKey;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.TenantService;

/**
 * DataCenter Builder
 */
public class DefaultDataCenterBuilder implements DataCenterBuilder {
    /**
     * Login type set only when no company is given.
     */
    private static final String DEFAULT_LOGIN_TYPE = "2";

    private DataCenter dataCenter;

    /**
     * Written by createDbCenterTemplate and read by createDataBase; it starts empty, so calling
     * createDataBase without a template yields an empty database list.
     */
    private List<DynamicObject> templateList = new ArrayList<>();

    public DefaultDataCenterBuilder(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public DataCenterBuilder createTenant(String tenantId) throws Exception {
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantId);
        if (tenant != null) {
            dataCenter.setTenantId(tenant.getId());
        }
        return this;
    }

    @Override
    public DataCenterBuilder createYzjCompany(YzjCompany yzjCompany) throws Exception {
        if (yzjCompany == null) {
            dataCenter.setLoginType(DEFAULT_LOGIN_TYPE);
        }
        return this;
    }

    //数据中心模板
    @Override
    public DataCenterBuilder createDbCenterTemplate(Long templateId) throws Exception {
        List<String> childrenIds = DbCenterTemplateService.getChildrenId(templateId);
        // Child ids arrive as strings and are parsed to Long before the lookup; with no children,
        // only the template itself is appended to the existing list below.
        if (childrenIds.size() > 0) {
            List<Long> ids = childrenIds.stream().map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = DbCenterTemplateService.getTemplatesByNumbers(ids);
            templateList = Arrays.stream(dynamicObjects).sorted(Comparator.comparing(n -> (Long) n.getPkValue())).collect(Collectors.toList());
        }
        DynamicObject template = DbCenterTemplateService.getTemplate(templateId);
        // The requested template goes after its children, so a key it shares with a child is
        // assigned to the child's row in createDataBase.
        templateList.add(template);
        dataCenter.setDbRule(template.getString("number"));
        return this;
    }

    @Override
    public DataCenterBuilder createDataBase(Long DBConnectionId) throws Exception {
        List<DataBase> dataBaseList = new ArrayList<>(16);
        // Shared across all templates and rows, so each db key, as judged by DbKey's equals and
        // hashCode, is assigned to the first row that lists it.
        Set<DbKey> dbKeySet = new HashSet<>();
        for (DynamicObject template : templateList) {
            DynamicObjectCollection dbSources = (DynamicObjectCollection) template.get("entryentity");
            for (DynamicObject db : dbSources) {
                DataBase dataBase = new DataBase();
                List<String> numbers = new ArrayList<>();
                List<Long> ids = new ArrayList<>();
                DynamicObjectCollection dbKeys = db.getDynamicObjectCollection("dbkey");
                if (dbKeys == null) {
                    continue;
                }
                boolean needAdd = false;
                for (DynamicObject dbKey : dbKeys) {
                    DbKey __dbKey = new DbKey();
                    if (dbKey.get("fbasedataId") == null) {
                        continue;
                    }
                    String number = ((DynamicObject) dbKey.get("fbasedataId")).getString("number");
                    String name = ((DynamicObject) dbKey.get("fbasedataId")).getString("name");
                    Long id = ((DynamicObject) dbKey.get("fbasedataId")).getLong("id");

                    __dbKey.setId(id);
                    __dbKey.setName(name);
                    __dbKey.setNumber(number);

                    if (dbKeySet.contains(__dbKey)) {
                        continue;
                    }
                    dbKeySet.add(__dbKey);
                    numbers.add(number);
                    ids.add(id);
                    needAdd = true;
                }
                // A row whose keys are all absent or already taken produces no DataBase.
                if (!needAdd) {
                    continue;
                }

                String dbName = db.getString("dbname");

                // Every DataBase gets the same connection id that was passed in.
                dataBase.setDbId(DBConnectionId);
                dataBase.setIds(numbers);
                dataBase.setSplitList(ids);
                dataBase.setDbName(dbName);
                // The first newly claimed key names the instance. A dotted number is reduced
                // through CommonUtils.getDbKeyNumber, and the result is prefixed with the data
                // center code, so code dc1 and key sys give "dc1_sys".
                String number = numbers.get(0);
                if (number.contains(".")) {
                    number = CommonUtils.getDbKeyNumber(number);
                }
                // 记录 数据库实例的值
                dataBase.setDbinstance(String.format("%s_%s", dataCenter.getCode(), number));
                dataBaseList.add(dataBase);
            }
        }
        dataCenter.setDataBaseList(dataBaseList);
        return this;
    }

    @Override
    public DataCenterBuilder isDefault(Boolean isDefault) throws Exception {
        if (isDefault != null) {
            dataCenter.setDefault(isDefault);
        }
        return this;
    }

    @Override
    public DataCenterBuilder isEnable(Boolean enable) throws Exception {
        if (enable != null) {
            dataCenter.setEnable(enable);
        }
        return this;
    }


    @Override
    public DataCenter create() throws Exception {
        return dataCenter;
    }
}

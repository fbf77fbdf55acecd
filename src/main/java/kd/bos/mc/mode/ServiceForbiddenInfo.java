/*
 * Holds one rule that blocks a form function for a time window, serialized with fastjson under
 * short field names in a fixed ordinal order, while cluster, tenant, data center and display name
 * stay out of the JSON. Instances come from two static transform overloads: one parses a JSON
 * array and, when a tenant is given, stamps its ids and calls fill to look up each rule's display
 * function name through ForBiddenService; the other copies fields from a DynamicObject row. Start
 * and end times are kept as "yyyy-MM-dd HH:mm:ss" strings and turned into Date only on request.
 * Identity for equals and hashCode is the form id, key, method name and args, with type also
 * checked by equals.
 */
package kd.bos.mc.mode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.entity.ServiceForbiddenEntity;
import kd.bos.mc.service.ForBiddenService;

public class ServiceForbiddenInfo implements Serializable {

    private static final long serialVersionUID = -7344447082659167605L;
    /**
     * The JSON names here are what transform expects when it parses, so renaming one means JSON
     * that uses the old name no longer fills that field.
     */
    @JSONField(name = "id", ordinal = 1)
    private long id;
    @JSONField(name = "an", ordinal = 2)
    private String appName;
    @JSONField(name = "fn", ordinal = 3)
    private String formName;
    @JSONField(name = "f", ordinal = 4)
    private String formId;
    @JSONField(name = "em", ordinal = 5)
    private Integer entryMethod;
    @JSONField(name = "type", ordinal = 6)
    private Integer type;
    @JSONField(name = "funn", ordinal = 7)
    private String functionName;
    @JSONField(name = "k", ordinal = 8)
    private String key;
    @JSONField(name = "m", ordinal = 9)
    private String methodName;
    @JSONField(name = "a", ordinal = 10)
    private List args;
    @JSONField(name = "e", ordinal = 11)
    private Boolean enable;
    @JSONField(name = "st", ordinal = 12)
    private String startTime;
    @JSONField(name = "et", ordinal = 13)
    private String endTime;
    @JSONField(name = "n", ordinal = 14)
    private String notes;

    /**
     * These four fields are never written to JSON; transform and fill set them after parsing, and
     * transform(DynamicObject) sets only the data center id.
     */
    @JSONField(serialize = false)
    private Long clusterId;
    @JSONField(serialize = false)
    private Long tenantId;
    @JSONField(serialize = false)
    private Long dataCenterId;
    @JSONField(serialize = false)
    private String displayFunName;

    public ServiceForbiddenInfo() {
    }

    /**
     * A null key or method name becomes "", so a rule built here with a null key equals one whose
     * key is "", and both hash the same; formId and args are stored as given.
     */
    public ServiceForbiddenInfo(String formId, String key, String methodName, List args) {
        this.formId = formId;
        this.key = key == null ? "" : key;
        this.methodName = methodName == null ? "" : methodName;
        this.args = args;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Integer getEntryMethod() {
        return entryMethod;
    }

    public void setEntryMethod(Integer entryMethod) {
        this.entryMethod = entryMethod;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List getArgs() {
        return args;
    }

    public void setArgs(List args) {
        this.args = args;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Marked non-serialized so the derived Date is not written next to startTime; a new
     * SimpleDateFormat is made per call because that class is not thread-safe, and the default
     * lenient parsing rolls a month of 13 into the next year instead of failing, while text not in
     * the pattern becomes a RuntimeException carrying a localized message about the expected
     * format.
     */
    @JSONField(serialize = false)
    public Date getStartDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(startTime);
        } catch (ParseException e) {
            throw new RuntimeException(ResManager.loadKDString("请确认时间格式为: yyyy-MM-dd HH:mm:ss", "ServiceForbiddenInfo_0", "bos-mc-core", new Object[0]), e);
        }
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Works the same way as getStartDate, but on endTime.
     */
    @JSONField(serialize = false)
    public Date getEndDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(endTime);
        } catch (ParseException e) {
            throw new RuntimeException(ResManager.loadKDString("请确认时间格式为: yyyy-MM-dd HH:mm:ss", "ServiceForbiddenInfo_0", "bos-mc-core", new Object[0]), e);
        }
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Long getClusterId() {
        return clusterId;
    }

    public void setClusterId(Long clusterId) {
        this.clusterId = clusterId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(Long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getDisplayFunName() {
        return displayFunName;
    }

    public void setDisplayFunName(String displayFunName) {
        this.displayFunName = displayFunName;
    }

    /**
     * Null or empty JSON yields an empty ArrayList; otherwise the array is parsed, and only with a
     * non-null tenant are the cluster id (the cluster's primary key cast to Long), tenant id and
     * centerId copied onto every element before the display names are resolved.
     */
    public static List<ServiceForbiddenInfo> transform(String json, Tenant tenant, long centerId) {

        List<ServiceForbiddenInfo> result = new ArrayList<>();

        if (StringUtils.isEmpty(json)) {
            return result;
        }
        //json反序列化
        result = JSON.parseArray(json, ServiceForbiddenInfo.class);

        if (!Objects.isNull(tenant)) {
            result.forEach(o -> {
                o.setClusterId((Long) tenant.getCluster().getPkValue());
                o.setTenantId(tenant.getId());
                o.setDataCenterId(centerId);
            });

            fill(result, tenant, centerId);
        }

        return result;
    }


    /**
     * Grouping by formId makes one getFormFunctions call per distinct form, so five rules across
     * two forms cost two lookups; a rule with a null formId makes groupingBy throw, because it
     * rejects null keys.
     */
    private static void fill(List<ServiceForbiddenInfo> forbiddenInfos, Tenant tenant, long centerId) {

        Map<String, List<ServiceForbiddenInfo>> map = forbiddenInfos.stream().collect(Collectors.groupingBy(ServiceForbiddenInfo::getFormId));

        for (Map.Entry<String, List<ServiceForbiddenInfo>> entry : map.entrySet()) {
            String formId = entry.getKey();
            List<ServiceForbiddenInfo> fis = entry.getValue();
            FormFunctionInfo formFunctions = ForBiddenService.getFormFunctions(formId, (Long) tenant.getCluster().getPkValue(), tenant.getBillNo(), centerId);
            for (ServiceForbiddenInfo fi : fis) {
                // The rule's type is compared as a string with the LIST enum value, so a null type
                // becomes "null" and falls through to the form functions.
                List<FormFunctionInfo.Params> paramsList = ServiceForbiddenEntity.FormTypeEnum.LIST.getValue().equals(String.valueOf(fi.getType())) ? formFunctions.getFunctionLists() : formFunctions.getFunctionForms();
                // functionName holds the decimal hash code of a Params entry, so a Params whose
                // hashCode is -12 matches a functionName of "-12"; the first match wins, and
                // functionName must be non-null here.
                Optional<FormFunctionInfo.Params> paramsOp = paramsList.stream().filter(p -> fi.getFunctionName().equals(String.valueOf(p.hashCode()))).findFirst();
                // An unmatched rule gets an empty display name rather than null.
                fi.setDisplayFunName(paramsOp.isPresent() ? paramsOp.get().getName() : "");
            }
        }
    }

    /**
     * Maps the stored row column by column; cluster and tenant ids are not set here.
     */
    public static ServiceForbiddenInfo transform(DynamicObject data) {
        ServiceForbiddenInfo sf = new ServiceForbiddenInfo();
        sf.setId(data.getLong("id"));
        sf.setAppName(data.getString("appname"));
        sf.setFormId(data.getString("formid"));
        sf.setEntryMethod(data.getInt("entrymethod"));
        sf.setType(data.getInt("type"));
        sf.setFormName(data.getString("formname"));
        sf.setFunctionName(data.getString("funname"));
        sf.setKey(data.getString("funkeyparams"));
        sf.setMethodName(data.getString("funmethodnameparams"));
        String argsStr = data.getString("funargsparams");
        // The -1 limit keeps trailing empty items, so "a,,b," gives four args: "a", "", "b", "";
        // the result of Arrays.asList is fixed-size, while a null or empty column gives a growable
        // empty list.
        sf.setArgs(StringUtils.isEmpty(argsStr) ? new ArrayList<>() : Arrays.asList(argsStr.split(",", -1)));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The dates are written in the same pattern that getStartDate and getEndDate parse, so
        // both must be present in the row for format to succeed.
        sf.setStartTime(sdf.format(data.getDate("starttime")));
        sf.setEndTime(sdf.format(data.getDate("endtime")));
        sf.setEnable(data.getBoolean("enable"));
        sf.setNotes(data.getString("notes"));
        // The data center reference is optional; without it dataCenterId stays null.
        DynamicObject datacenter = data.getDynamicObject("datacenter");
        if (!Objects.isNull(datacenter)) {
            sf.setDataCenterId(datacenter.getLong("id"));
        }

        return sf;
    }

    /**
     * id, enable, the time window and notes are ignored, so two rules that differ only in their
     * window count as equal.
     */
    @Override
    public boolean equals(Object o) {
        // 同一个对象比较一定是相同的
        if (this == o) {
            return true;
        }
        // 如果待比较对象为null或者类型不同，则返回false
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServiceForbiddenInfo that = (ServiceForbiddenInfo) o;
        return Objects.equals(formId, that.formId) && Objects.equals(type, that.type) && Objects.equals(key, that.key) && Objects.equals(methodName, that.methodName) && Objects.equals(args, that.args);
    }

    /**
     * type is left out of the hash but checked by equals, which still gives equal objects equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(formId, key, methodName, args);
    }


}

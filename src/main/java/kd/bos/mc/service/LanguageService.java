/*
 * Reads language records from inte_language and builds per-tenant deployment language lists. The
 * lookups by id or number return either dynamic objects or Language beans, and all of them use the
 * same column list. getDeployLanguageList walks the tenants of an environment and skips any tenant
 * with no enabled data center. For each remaining tenant it filters the language entries through
 * hasGroupRight, which maps a language number to a license group through Constants.LANG_LIC_MAP
 * and asks LicenseService. A language with no mapped group is allowed, and a tenant with no
 * language entries gets zh_CN.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.Language;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * inte_language 语种Service
 *
 */
public class LanguageService {

    /**
     * These are locale codes in the same form as the zh_CN default used below.
     */
    public static String[] SUPPORTED_LANGUAGES = { "zh_CN", "zh_TW", "en_US" };

    /**
     * This column list is shared by every loader here, so each one can fill id, name, number,
     * isdefault and description.
     */
    private static String getColumns() {
        return "id,name,number,isdefault,description";
    }

    /**
     * Maps each loaded record into a Language and uses the plain name value. An id with no
     * matching record adds no entry.
     */
    public static List<Language> getLangageListByIds(List<Long> languageIDs) {
        List<Language> list = new ArrayList<>();

        // 按ID查询语言
        DynamicObject[] languageObjectCollection = BusinessDataServiceHelper.load(
                "inte_language", getColumns(),
                new QFilter[] { new QFilter("id", "in", languageIDs) });
        if (languageObjectCollection != null) {
            for (DynamicObject languageObject : languageObjectCollection) {
                Language language = new Language();
                language.setId(languageObject.getLong("id"));
                language.setNumber(languageObject.getString("number"));
                language.setName(languageObject.getString("name"));
                language.setDefault(languageObject.getBoolean("isdefault"));
                language.setDescription(languageObject.getString("description"));
                list.add(language);
            }
        }
        return list;
    }

    /**
     * 按ID查询语言，名称取该语种自身的多语言文本
     */
    public static List<Language> getIntLanguageListByIds(List<Long> languageIDs) {
        List<Language> list = new ArrayList<>();

        // 按ID查询语言
        DynamicObject[] languageObjectCollection = BusinessDataServiceHelper.load(
                "inte_language", getColumns(),
                new QFilter[] { new QFilter("id", "in", languageIDs) });
        if (languageObjectCollection != null) {
            for (DynamicObject languageObject : languageObjectCollection) {
                Language language = new Language();
                language.setId(languageObject.getLong("id"));
                language.setNumber(languageObject.getString("number"));
                // 获取多语言

                ILocaleString lname = languageObject.getLocaleString("name");
                // Takes the name text in the language's own locale, so the en_US record shows its
                // en_US name. If that item is absent it falls back to the zh_CN text, which can
                // itself be null.
                String name = Optional
                        .ofNullable(lname.getItem(languageObject.getString("number")) )
                        .orElseGet( ()->lname.getItem("zh_CN") ) ;
                language.setName(name);
                language.setDefault(languageObject.getBoolean("isdefault"));
                language.setDescription(languageObject.getString("description"));
                list.add(language);
            }
        }
        return list;
    }

    /**
     * 获取语言
     */
    public static DynamicObject getIntLanguageByNum(String number) {
        return BusinessDataServiceHelper.loadSingle("inte_language",
                getColumns(),
                new QFilter[] { new QFilter("number", "=", number) });
    }

    /**
     * 获取语言
     */
    public static DynamicObject[] getIntLanguageByNumbers(List<String> numbers) {
        return BusinessDataServiceHelper.load("inte_language",
                getColumns(),
                new QFilter[] { new QFilter("number", "in", numbers) });
    }

    /**
     * Unlike the load-based methods, this returns plain query rows with the same columns.
     */
    public static DynamicObjectCollection getLanguages(Object[] ids) {
        return QueryServiceHelper.query("inte_language",
                getColumns(),
                new QFilter[]{new QFilter("id", "in", ids)});
    }


    public static List<Map<String,Object>> getDeployLanguageList(long envId) {
        List<Map<String, Object>> res = new ArrayList<>();
        // billno becomes the tenant id string in the result, and signature is passed on to the
        // license check.
        String selectProp = "id, billno, languageentry.langnumber, signature";
        DynamicObject[] load = BusinessDataServiceHelper.load("mc_tenants",
                selectProp,
                new QFilter[]{new QFilter("cluster", "=", envId)});
        // A cluster with no tenants gives an empty list.
        if (load == null || load.length == 0){
            return res;
        }
        for (DynamicObject object : load) {
            // 该租户下，当前账套都不可用，就直接跳过
            long pk = object.getLong("id");
            String signature = object.getString("signature");
            // A tenant with no enabled data center adds nothing to the result.
            List<String> enableDC = DataCenterService.getEnableDCIdListByTenantId(pk);
            if(!enableDC.isEmpty()){
                // 1.没有语种分录，默认简体中文 zh_CN
                // 2.有，就按照权限过滤
                List<String> language = defaultLanguage();

                DynamicObjectCollection lang = object.getDynamicObjectCollection("languageentry");
                if (!lang.isEmpty()) {
                    // Only entries that pass the license check are kept, and distinct removes
                    // repeated numbers. For example, entries en_US, en_US, zh_TW where zh_TW fails
                    // give [en_US]. If every entry fails, the result is empty, not the zh_CN
                    // default.
                    language = lang.stream().filter( (o) -> hasGroupRight(pk, signature, o.getString("langnumber")) )
                        .map( o-> o.getString("langnumber") ).distinct().collect(Collectors.toList());
                }

                // accountId holds the list of enabled data-center ids, tenantId holds billno, and
                // operate is always "create".
                Map<String, Object> temp = new HashMap<>();
                temp.put("accountId", enableDC);
                temp.put("tenantId",  object.getString("billno"));
                temp.put("language", language);
                temp.put("operate", "create");
                res.add(temp);
            }

        }

        return res;
    }

    /**
     * 判断语种的权限
     *
     * @param tenantId        租户ID
     * @param signature       signature
     * @param langNum         语言
     */
    public static boolean hasGroupRight(long tenantId, String signature, String langNum) {
        Map<String, String> langLicMap = Constants.LANG_LIC_MAP;
        String groupNumber = langLicMap.get(langNum);
        // With no license group mapped, no license is needed, so the language counts as allowed.
        if (StringUtils.isEmpty(groupNumber)){
            return true;
        }
        // The group number is resolved to its id, and both the id and the number go to
        // LicenseService.
        long groupId = LicenseGroupService.getIdByNumber(groupNumber);
        return LicenseService.hasGroupRight(tenantId, signature, groupId, groupNumber);
    }

    /**
     * 判断语种的权限
     *
     * @param tenantId        租户ID
     * @param signature       signature
     * @param langNums        langNum - groupNumber
     */
    public static Map<String, String> getNoGroupRightList(long tenantId, String signature, Map<String, String> langNums) {
        // Keeps only the entries whose language key fails the check, with their group numbers as
        // values. The source map's keys are unique, so toMap meets no duplicate keys.
        return langNums.entrySet().stream()
                .filter(e -> !hasGroupRight(tenantId, signature, e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 默认的语言
     */
    public static List<String> defaultLanguage(){
        // Each call builds a new mutable list, so a caller can replace or extend it without
        // affecting others.
        List<String> res = new ArrayList<>();
        res.add("zh_CN");
        return res;
    }

    /**
     * 当前请求的语言
     */
    public static String getCurrentLang(){
        // Reads the language from the current RequestContext and returns its string form.
        return RequestContext.get().getLang().toString();
    }

}

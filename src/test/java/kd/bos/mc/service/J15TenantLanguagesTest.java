/*
 * Checks tenant storage and languages. A tenant saved with a time zone and languages reads back in
 * the same order with its default flag. Adding languages skips ones already present, and language
 * names prefer text in the language's own code. Tenant lookups by cluster, number and id are
 * covered, and updates by billno fail for unknown numbers. Deploy lists include only tenants with
 * an enabled data centre and only licensed languages.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;

import org.junit.jupiter.api.Test;

class J15TenantLanguagesTest {

    /**
     * Shared by both tests so every number they create is unique per run.
     */
    private static final String TAG = "j15" + System.nanoTime();

    /**
     * Takes alternating language code and text; an odd count would read past the array end.
     */
    private static Map<String, String> names(String... langText) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < langText.length; i += 2) {
            map.put(langText[i], langText[i + 1]);
        }
        return map;
    }

    /**
     * Copies id, number and name from a saved inte_language row into the Language model.
     */
    private static Language language(DynamicObject row, boolean isDefault) {
        Language language = new Language();
        language.setId(row.getLong("id"));
        language.setNumber(row.getString("number"));
        language.setName(row.getString("name"));
        language.setDefault(isDefault);
        return language;
    }

    @Test
    void tenantSavedWithLanguagesAndTimeZoneIsReadBack() {
        DynamicObject tz = save("inte_timezone", "number", TAG + "tz", "name", names("zh_CN", "北京"), "timedif", 8);
        DynamicObject la = save("inte_language", "number", TAG + "a", "name", names("zh_CN", "甲"));
        // This name also has text under the language's own number, "B", which the name lookup
        // below is expected to pick.
        DynamicObject lb = save("inte_language", "number", TAG + "b", "name", names("zh_CN", "乙", TAG + "b", "B"));
        DynamicObject lc = save("inte_language", "number", TAG + "c", "name", names("zh_CN", "丙"));
        DynamicObject env = save("mc_environment_entity", "number", TAG + "env");

        Tenant tenant = new Tenant();
        tenant.setBillNo(TAG);
        tenant.setName("租户" + TAG);
        tenant.setCluster(env);
        tenant.setTimeZone(tz.getLong("id"));
        tenant.setLanguage(Arrays.asList(language(la, true), language(lb, false)));
        // A new tenant without an id, so this call is expected to create it.
        TenantService.updateTenant(tenant);

        Tenant read = TenantService.getTenantByTenantNumber(TAG);
        long id = read.getId();
        assertEquals(TenantService.getTenantIdByNumber(TAG), id);
        assertEquals(tz.getLong("id"), read.getTimeZone());
        assertEquals("北京", TimeZoneService.getTimeZoneDynamic(read.getTimeZone()).getString("name"));
        assertEquals(env.getLong("id"), read.getCluster().getLong("id"));
        // Languages come back in the order given, a then b.
        assertEquals(Arrays.asList(TAG + "a", TAG + "b"), read.getLanguage().stream().map(Language::getNumber).collect(Collectors.toList()));
        assertEquals("甲", read.getLanguage().get(0).getName());
        assertTrue(read.getLanguage().get(0).isDefault());
        assertFalse(read.getLanguage().get(1).isDefault());

        // b is already present, so only c is appended, giving a, b, c with no duplicate.
        TenantService.addLanguage(id, Arrays.asList(TAG + "b", TAG + "c"));
        assertEquals(Arrays.asList(TAG + "a", TAG + "b", TAG + "c"), TenantService.getTenantByTenantID(id).getLanguage()
                .stream().map(Language::getNumber).collect(Collectors.toList()));
        // 语种名称优先取该语种自身语言的文本
        assertEquals(Arrays.asList("B", "丙"), LanguageService.getIntLanguageListByIds(Arrays.asList(lb.getLong("id"), lc.getLong("id")))
                .stream().map(Language::getName).collect(Collectors.toList()));

        assertEquals(Collections.singletonMap(TAG, "租户" + TAG), TenantService.listTenantName(env.getLong("id")));
        assertEquals(Collections.singletonList(id), TenantService.getTenantIds(env.getLong("id")));
        assertEquals(env.getLong("id"), TenantService.getClusterId(TAG).longValue());
        // Exclusion id 0 matches nothing, so the number exists; excluding the tenant's own id
        // leaves none.
        assertTrue(TenantService.isExistNumber(TAG, 0L));
        assertFalse(TenantService.isExistNumber(TAG, id));

        Tenant rename = new Tenant();
        rename.setBillNo(TAG);
        rename.setName("改名" + TAG);
        // update matches on billno alone; the name change is visible when re-read by id.
        assertTrue(TenantService.update(rename));
        assertEquals("改名" + TAG, TenantService.getTenantByTenantID(id).getName());
        rename.setBillNo(TAG + "none");
        // An unknown billno updates nothing and returns false.
        assertFalse(TenantService.update(rename));
    }

    @Test
    void deployLanguagesNeedAnEnabledDataCentreAndTheLanguageLicence() {
        DynamicObject env = save("mc_environment_entity", "number", TAG + "env2");
        DynamicObject lz = save("inte_language", "number", TAG + "z", "name", names("zh_CN", "中"));
        DynamicObject en = save("inte_language", "number", TAG + "en", "name", names("zh_CN", "英"));
        Language english = language(en, false);
        // The number is overridden to en_US while the row keeps its own number, so the licence
        // check sees en_US.
        english.setNumber("en_US");
        for (String number : new String[]{TAG + "t1", TAG + "t2"}) {
            Tenant tenant = new Tenant();
            tenant.setBillNo(number);
            tenant.setCluster(env);
            tenant.setLanguage(Arrays.asList(language(lz, true), english));
            TenantService.updateTenant(tenant);
        }
        // Only t1 gets an enabled data centre, so only t1 should appear in the deploy list.
        save("mc_datacenter_entity", "number", TAG + "dc", "tenantid", TenantService.getTenantIdByNumber(TAG + "t1"), "enable", "1");

        List<Map<String, Object>> deploy = LanguageService.getDeployLanguageList(env.getLong("id"));
        assertEquals(1, deploy.size());
        assertEquals(TAG + "t1", deploy.get(0).get("tenantId"));
        // 无 en_US 的许可分组权限（许可校验不通过），只发布有权限的语种
        assertEquals(Collections.singletonList(TAG + "z"), deploy.get(0).get("language"));
        // en_US is refused and zh_CN allowed for the same id and signature, matching the filtered
        // list above.
        assertFalse(LanguageService.hasGroupRight(1L, "sig", "en_US"));
        assertTrue(LanguageService.hasGroupRight(1L, "sig", "zh_CN"));
    }
}

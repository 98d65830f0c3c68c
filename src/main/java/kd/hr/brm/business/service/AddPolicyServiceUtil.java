/*
 * Validates policy request maps and builds unsaved policy objects with their rule entries, then
 * derives runtime rule objects from those rules. generatePolicyDy is the entry point, and
 * generatePolicyCol runs it per map and stops at the first failure. Results and errors go into the
 * caller's resultObj map rather than being thrown. The runtime-rule methods add each runtime rule
 * both to the caller's collection and to a map grouped by scene rule key, which is the map
 * CommonPolicyServiceUtil.preCompileRules reads.
 */
package kd.hr.brm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 新增策略：校验、生成策略及其运行时规则
 */
public class AddPolicyServiceUtil {

    /**
     * Fields copied from the request onto the policy; only keys present in the map are copied.
     */
    private static final String[] POLICY_KEYS = {"number", "name", "enable", "status", "bu"};
    private static final String[] RULE_KEYS = {"number", "ruleenable", "condition", "results"};

    /**
     * 校验并生成策略：失败时resultObj为500及errorMsg并返回null，成功时为200、policyId、policyNumber
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject generatePolicyDy(Map<String, Object> policyMap, Map<String, Object> resultObj) {
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        // Every check appends here before the single early return, so one response lists all
        // problems, e.g. "name is required. number P01 already exists. ".
        StringBuilder errorMsg = new StringBuilder();
        for (String key : new String[]{"number", "name"}) {
            if (HRStringUtils.isEmpty((String) policyMap.get(key))) {
                errorMsg.append(key).append(" is required. ");
            }
        }
        // The uniqueness query runs even when number is empty.
        if (policyHelper.query("id", new QFilter[]{new QFilter("number", "=", policyMap.get("number"))}).length > 0) {
            errorMsg.append("number ").append(policyMap.get("number")).append(" already exists. ");
        }
        // A missing rule list means no rules; each listed rule needs a non-empty condition.
        List<Map<String, Object>> ruleMaps = (List<Map<String, Object>>) policyMap.getOrDefault("entryrulelist", List.of());
        if (ruleMaps.stream().anyMatch(ruleMap -> HRStringUtils.isEmpty((String) ruleMap.get("condition")))) {
            errorMsg.append("condition of a rule is required. ");
        }
        if (errorMsg.length() > 0) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", errorMsg.toString());
            return null;
        }
        DynamicObject sceneDy = new HRBaseServiceHelper("brm_scene").loadSingle(policyMap.get("scene"));
        DynamicObject policyDy = policyHelper.generateEmptyDynamicObject();
        policyDy.set("scene", sceneDy);
        policyDy.set("bizappid", sceneDy.get("bizappid"));
        // Defaults are enabled and status C; fillPolicyFields runs after them, so request values
        // for enable or status override them.
        policyDy.set("enable", "1");
        policyDy.set("status", "C");
        fillPolicyFields(policyDy, policyMap);
        // Each rule row starts enabled through addRule, then fillRule copies request fields, so a
        // ruleenable in the request wins.
        ruleMaps.forEach(ruleMap -> fillRule(addRule(policyDy), ruleMap));
        resultObj.put("resultCode", 200);
        resultObj.put("policyId", policyDy.getLong("id"));
        resultObj.put("policyNumber", policyDy.getString("number"));
        return policyDy;
    }

    /**
     * 逐个生成策略，结果列于policyResults；任一失败时resultObj为500并返回null
     */
    public static DynamicObjectCollection generatePolicyCol(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        DynamicObjectCollection policyCol = new DynamicObjectCollection();
        List<Map<String, Object>> policyResults = new ArrayList<>();
        resultObj.put("policyResults", policyResults);
        // Each result map is added before generatePolicyDy fills it, so on failure policyResults
        // ends with the failing policy's result and holds nothing for later maps.
        for (Map<String, Object> policyMap : policyMapList) {
            Map<String, Object> policyResult = new HashMap<>();
            policyResults.add(policyResult);
            DynamicObject policyDy = generatePolicyDy(policyMap, policyResult);
            // The first failure copies its errorMsg to the top-level result and returns null,
            // dropping objects already built. An empty list yields an empty collection and leaves
            // resultCode unset.
            if (policyDy == null) {
                resultObj.put("resultCode", 500);
                resultObj.put("errorMsg", policyResult.get("errorMsg"));
                return null;
            }
            policyCol.add(policyDy);
        }
        return policyCol;
    }

    /**
     * 每条规则生成一条运行时规则，同时按规则键加入needValidRuntimeRules
     */
    public static void newRuntimeRules(DynamicObject policyDy, List<DynamicObject> ruleList, DynamicObjectCollection runtimeRuleCol,
            String appNumber, String sceneNumber, Map<String, DynamicObjectCollection> needValidRuntimeRules) {
        HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
        for (DynamicObject ruleDy : ruleList) {
            runtimeRuleCol.add(fillRuntimeRule(policyDy, ruleDy, runtimeRuleHelper.generateEmptyDynamicObject(),
                    appNumber, sceneNumber, needValidRuntimeRules));
        }
    }

    /**
     * Links the runtime rule to its design rule by id, tags it "policy", copies number, condition
     * and results from the rule, and takes the policy id and bu from the policy. The same object
     * is also grouped under the scene's rule key, e.g. app "hr" and scene "leave" give "hr_leave".
     */
    public static DynamicObject fillRuntimeRule(DynamicObject policyDy, DynamicObject ruleDy, DynamicObject runtimeRuleDy,
            String appNumber, String sceneNumber, Map<String, DynamicObjectCollection> needValidRuntimeRules) {
        runtimeRuleDy.set("ruledesignid", ruleDy.getLong("id"));
        runtimeRuleDy.set("ruletype", "policy");
        runtimeRuleDy.set("number", ruleDy.getString("number"));
        runtimeRuleDy.set("policy", policyDy.getLong("id"));
        runtimeRuleDy.set("bizappnumber", appNumber);
        runtimeRuleDy.set("scenenumber", sceneNumber);
        runtimeRuleDy.set("bunumber", policyDy.getString("bu"));
        runtimeRuleDy.set("condition", ruleDy.getString("condition"));
        runtimeRuleDy.set("results", ruleDy.get("results"));
        needValidRuntimeRules.computeIfAbsent(RuleNamesTool.getSimpleKey(appNumber, sceneNumber),
                key -> new DynamicObjectCollection()).add(runtimeRuleDy);
        return runtimeRuleDy;
    }

    /**
     * 复制请求中存在的策略字段
     */
    public static void fillPolicyFields(DynamicObject policyDy, Map<String, Object> policyMap) {
        copyPresent(policyDy, policyMap, POLICY_KEYS);
    }

    /**
     * 新规则行，默认启用
     */
    public static DynamicObject addRule(DynamicObject policyDy) {
        DynamicObject ruleDy = policyDy.getDynamicObjectCollection("entryrulelist").addNew();
        ruleDy.set("ruleenable", true);
        return ruleDy;
    }

    public static void fillRule(DynamicObject ruleDy, Map<String, Object> ruleMap) {
        copyPresent(ruleDy, ruleMap, RULE_KEYS);
    }

    /**
     * A key present with a null value still sets null; absent keys leave the field untouched.
     */
    private static void copyPresent(DynamicObject dy, Map<String, Object> map, String[] keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                dy.set(key, map.get(key));
            }
        }
    }
}

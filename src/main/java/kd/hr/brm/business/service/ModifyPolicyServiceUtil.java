/*
 * Applies a modify request to a loaded policy and works out which design rule ids need their
 * runtime rules added or removed. fillPolicy merges fields and rules and fills the two id sets.
 * modifyRuntimeRules then builds or refreshes runtime rules for the add set, reusing those found
 * by design id. A policy counts as live only when enable is "1" and status is "C".
 */
package kd.hr.brm.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 修改策略：合并请求、重建运行时规则
 */
public class ModifyPolicyServiceUtil {

    /**
     * 策略由非"启用且已审核"变为"启用且已审核"时需要生成运行时规则
     */
    public static boolean needGenRuntimeRules(DynamicObject originPolicy, Map<String, Object> policyMap) {
        // Request values win over stored ones when present; e.g. stored enable "1" and status "A"
        // with request status "C" gives true, while an already live policy always gives false.
        boolean wasLive = isLive(originPolicy.getString("enable"), originPolicy.getString("status"));
        return !wasLive && isLive((String) policyMap.getOrDefault("enable", originPolicy.getString("enable")),
                (String) policyMap.getOrDefault("status", originPolicy.getString("status")));
    }

    /**
     * 复制请求中的字段并按规则ID合并规则：无ID为新规则，未列出的规则删除。启用且已审核、且notRuntimeAdd为false时，
     * 启用规则进入新增集合、禁用规则进入删除集合，否则所有规则进入删除集合。
     *
     * @return 200，或规则ID不属于该策略时500
     */
    @SuppressWarnings("unchecked")
    public static int fillPolicy(DynamicObject originPolicy, Map<String, Object> policyMap, Set<Long> delRuntimeIds,
            Set<Long> addRuntimeIds, boolean notRuntimeAdd, StringBuilder errorMsg) {
        AddPolicyServiceUtil.fillPolicyFields(originPolicy, policyMap);
        DynamicObjectCollection ruleCol = originPolicy.getDynamicObjectCollection("entryrulelist");
        List<Map<String, Object>> ruleMaps = (List<Map<String, Object>>) policyMap.get("entryrulelist");
        if (ruleMaps != null) {
            // Every stored rule starts as left out and is taken off this map when the request
            // names its id; what remains is dropped from the policy and its ids are queued for
            // runtime deletion.
            Map<Long, DynamicObject> leftOutRules = ruleCol.stream()
                    .collect(Collectors.toMap(ruleDy -> ruleDy.getLong("id"), Function.identity()));
            for (Map<String, Object> ruleMap : ruleMaps) {
                Long ruleId = (Long) ruleMap.get("id");
                // A request rule id not among the stored rules yields null here.
                DynamicObject ruleDy = ruleId == null ? AddPolicyServiceUtil.addRule(originPolicy) : leftOutRules.remove(ruleId);
                if (ruleDy == null) {
                    errorMsg.append(String.format(Locale.ROOT, "rule(id: %s) is not a rule of policy(id: %s).",
                            ruleId, originPolicy.getPkValue()));
                    // Returns at once; rules already added or filled earlier in the loop stay on
                    // originPolicy.
                    return 500;
                }
                AddPolicyServiceUtil.fillRule(ruleDy, ruleMap);
            }
            // A null rule list leaves the stored rules untouched.
            ruleCol.removeAll(leftOutRules.values());
            delRuntimeIds.addAll(leftOutRules.keySet());
        }
        // With notRuntimeAdd true, every rule goes to the delete set.
        boolean live = !notRuntimeAdd && isLive(originPolicy.getString("enable"), originPolicy.getString("status"));
        // Example: a live policy with rule 10 enabled and rule 11 disabled gives add {10} and
        // delete {11}.
        for (DynamicObject ruleDy : ruleCol) {
            (live && ruleDy.getBoolean("ruleenable") ? addRuntimeIds : delRuntimeIds).add(ruleDy.getLong("id"));
        }
        return 200;
    }

    /**
     * 新增集合中的规则：取已有运行时规则或新建，按新增规则的方式填充
     */
    public static void modifyRuntimeRules(DynamicObject originPolicy, DynamicObjectCollection runtimeRuleCol,
            Map<Long, DynamicObject> ruleRuntimeMap, Set<Long> addRuntimeIds, String appNumber, String sceneNumber) {
        HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
        for (DynamicObject ruleDy : originPolicy.getDynamicObjectCollection("entryrulelist")) {
            if (addRuntimeIds.contains(ruleDy.getLong("id"))) {
                // Reuses the stored runtime rule for this design id when the map has one,
                // otherwise a new empty one.
                DynamicObject runtimeRuleDy = ruleRuntimeMap.get(ruleDy.getLong("id"));
                runtimeRuleCol.add(AddPolicyServiceUtil.fillRuntimeRule(originPolicy, ruleDy,
                        runtimeRuleDy == null ? runtimeRuleHelper.generateEmptyDynamicObject() : runtimeRuleDy,
                        appNumber, sceneNumber, new HashMap<>()));
            }
        }
    }

    /**
     * 将策略的业务单元编码写入其运行时规则
     */
    public static void queryAndSetBuNum(DynamicObject policyDy) {
        // Loads only id and bunumber of this policy's runtime rules, overwrites bunumber with the
        // policy's bu and saves them all in one call.
        HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
        DynamicObject[] runtimeRules = runtimeRuleHelper.query("id, bunumber",
                new QFilter[]{new QFilter("policy", "=", policyDy.getPkValue())});
        for (DynamicObject runtimeRuleDy : runtimeRules) {
            runtimeRuleDy.set("bunumber", policyDy.getString("bu"));
        }
        runtimeRuleHelper.save(runtimeRules);
    }

    public static void queryAndSetBuNumBatch(DynamicObject[] policyDys) {
        for (DynamicObject policyDy : policyDys) {
            queryAndSetBuNum(policyDy);
        }
    }

    private static boolean isLive(String enable, String status) {
        return "1".equals(enable) && "C".equals(status);
    }
}

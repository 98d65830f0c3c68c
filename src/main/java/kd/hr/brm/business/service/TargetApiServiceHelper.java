/*
 * Validates target request maps, builds and saves target objects, and maintains the runtime rule
 * derived from each target's expression. The validator only appends reasons to a buffer the caller
 * owns. generateRuntimeTargetDy follows AddPolicyServiceUtil.fillRuntimeRule but tags the rule
 * "target" and uses the expression as its condition, grouping it by scene rule key for
 * precompiling. Lookups and deletes run against brm_target, brm_ruleruntime and brm_targetref by
 * id or design id.
 */
package kd.hr.brm.business.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 指标API的校验、组装与存取
 */
public class TargetApiServiceHelper {

    /**
     * Order matters: validation requires the first four, and enable is checked separately.
     */
    private static final String[] TARGET_KEYS = {"number", "name", "targettypegroup", "expression", "enable"};

    /**
     * 编码、名称、指标类型、表达式必填，enable为"0"或"1"，编码在其他指标中唯一；原因追加到errorMsg
     */
    public static boolean validateTargetRequestMap(Map<String, Object> targetMap, StringBuilder errorMsg, boolean checkNumber) {
        // copyOf with length 4 takes number, name, targettypegroup and expression.
        for (String key : Arrays.copyOf(TARGET_KEYS, 4)) {
            if (HRStringUtils.isEmpty((String) targetMap.get(key))) {
                errorMsg.append(key).append(" is required. ");
            }
        }
        // A missing enable fails too, since null matches neither string.
        if (!"0".equals(targetMap.get("enable")) && !"1".equals(targetMap.get("enable"))) {
            errorMsg.append("enable must be 0 or 1. ");
        }
        // A target with the same number passes only when it has the request's own id; on add the
        // id is null, so any match counts.
        if (checkNumber && Arrays.stream(queryTargets(new QFilter("number", "=", targetMap.get("number"))))
                .anyMatch(targetDy -> !Objects.equals(targetDy.getPkValue(), targetMap.get("id")))) {
            errorMsg.append("number ").append(targetMap.get("number")).append(" already exists. ");
        }
        // Also returns false when the buffer already held text before the call.
        return errorMsg.length() == 0;
    }

    public static DynamicObject generateTargetDy(Map<String, Object> targetMap) {
        DynamicObject targetDy = new HRBaseServiceHelper("brm_target").generateEmptyDynamicObject();
        fillTargetValue(targetMap, targetDy);
        return targetDy;
    }

    /**
     * 复制请求中的字段；场景存在时同时设置场景及其应用
     */
    public static void fillTargetValue(Map<String, Object> targetMap, DynamicObject targetDy) {
        // Every key is set, so a key missing from the map clears that field to null.
        for (String key : TARGET_KEYS) {
            targetDy.set(key, targetMap.get(key));
        }
        DynamicObject sceneDy = new HRBaseServiceHelper("brm_scene").loadSingle(targetMap.get("scene"));
        // If no scene loads, scene and bizapp keep their earlier values.
        if (sceneDy != null) {
            targetDy.set("scene", sceneDy);
            targetDy.set("bizapp", sceneDy.get("bizappid"));
        }
    }

    public static void saveTarget(DynamicObject targetDy) {
        new HRBaseServiceHelper("brm_target").saveOne(targetDy);
    }

    /**
     * 填充运行时指标规则（为null时新建），并按规则键加入needValidRuntimeRules
     */
    public static DynamicObject generateRuntimeTargetDy(DynamicObject targetDy, DynamicObject runtimeTarget,
            Map<String, DynamicObjectCollection> needValidRuntimeRules, String appNumber, String sceneNumber) {
        // A null runtimeTarget means none is stored yet, so a new empty one is created.
        if (runtimeTarget == null) {
            runtimeTarget = new HRBaseServiceHelper("brm_ruleruntime").generateEmptyDynamicObject();
        }
        runtimeTarget.set("ruledesignid", targetDy.getLong("id"));
        runtimeTarget.set("ruletype", "target");
        runtimeTarget.set("number", targetDy.getString("number"));
        runtimeTarget.set("condition", targetDy.getString("expression"));
        runtimeTarget.set("bizappnumber", appNumber);
        runtimeTarget.set("scenenumber", sceneNumber);
        needValidRuntimeRules.computeIfAbsent(RuleNamesTool.getSimpleKey(appNumber, sceneNumber),
                key -> new DynamicObjectCollection()).add(runtimeTarget);
        return runtimeTarget;
    }

    public static DynamicObject queryRuntimeTargetByDesignId(Long targetId) {
        DynamicObject[] runtimeTargets = new HRBaseServiceHelper("brm_ruleruntime").query("id",
                new QFilter[]{new QFilter("ruledesignid", "=", targetId)});
        // When several match, only the first is returned.
        return runtimeTargets.length == 0 ? null : runtimeTargets[0];
    }

    public static void deleteRuntimeTargetByDesignId(List<Long> targetIds) {
        new HRBaseServiceHelper("brm_ruleruntime").deleteByFilter(new QFilter[]{new QFilter("ruledesignid", "in", targetIds)});
    }

    public static DynamicObject[] queryTargetListById(List<Long> targetIds) {
        return queryTargets(new QFilter("id", "in", targetIds));
    }

    public static int deleteTargetListById(List<Long> targetIds) {
        return new HRBaseServiceHelper("brm_target").deleteByFilter(new QFilter[]{new QFilter("id", "in", targetIds)});
    }

    /**
     * 指标是否被策略引用
     */
    public static boolean isExistTargetRef(Long targetId) {
        // True when any reference row names this target.
        return new HRBaseServiceHelper("brm_targetref").query("id", new QFilter[]{new QFilter("target", "=", targetId)}).length > 0;
    }

    private static DynamicObject[] queryTargets(QFilter filter) {
        return new HRBaseServiceHelper("brm_target").query("id, number, enable", new QFilter[]{filter});
    }
}

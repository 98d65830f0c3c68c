/*
 * Shared steps for policy and target saves, built on one JEXL engine. They parse runtime rule
 * conditions and results so a bad expression fails before anything is stored. They also resolve
 * the single scene of a policy batch to its rule key, and rebuild the records that tie a policy to
 * the targets its enabled rule conditions use.
 */
package kd.hr.brm.business.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略与指标共用的规则处理
 */
public class CommonPolicyServiceUtil {

    /**
     * One engine reused by every method here.
     */
    private static final JexlEngine JEXL = new JexlBuilder().create();

    /**
     * 预编译运行时规则的条件与结果，无法解析时抛出异常
     */
    @SuppressWarnings("unchecked")
    public static void preCompileRules(Map<String, DynamicObjectCollection> needValidRuntimeRules) {
        // Only parses; createExpression throws a JexlException on bad syntax, which stops at the
        // first invalid rule. A null results map is treated as empty.
        needValidRuntimeRules.values().stream().flatMap(Collection::stream).forEach(ruleDy -> {
            JEXL.createExpression(ruleDy.getString("condition"));
            Objects.requireNonNullElse((Map<String, String>) ruleDy.get("results"), Map.<String, String>of())
                    .values().forEach(JEXL::createExpression);
        });
    }

    /**
     * 一批策略须属于同一个已存在的场景
     *
     * @return 场景的规则键；否则resultObj为500并返回null
     */
    public static String handleSceneForPolicyCol(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        // Scene ids are collected into a set, so an empty list (zero ids) or two different scenes
        // both fail, as does an id that loads nothing.
        Set<Object> sceneIds = policyMapList.stream().map(policyMap -> policyMap.get("scene")).collect(Collectors.toSet());
        DynamicObject sceneDy = sceneIds.size() == 1 ? new HRBaseServiceHelper("brm_scene").loadSingle(sceneIds.iterator().next()) : null;
        if (sceneDy == null) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", "policies must all name one existing scene.");
            return null;
        }
        return RuleNamesTool.getSimpleKey(sceneDy.getString("bizappid.number"), sceneDy.getString("number"));
    }

    /**
     * 重写策略的指标引用：场景中编码为启用规则条件变量的指标
     */
    public static void handleTargetRef(DynamicObject policyDy) {
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        // Existing references are deleted first so repeated calls rewrite rather than duplicate
        // them.
        targetRefHelper.deleteByFilter(new QFilter[]{new QFilter("policy", "=", policyDy.getPkValue())});
        // getVariables returns each variable as a path and only its first segment is kept, so the
        // condition "age > 30 && emp.level == 2" yields {age, emp}. Disabled rules add nothing.
        Set<String> variables = policyDy.getDynamicObjectCollection("entryrulelist").stream()
                .filter(ruleDy -> ruleDy.getBoolean("ruleenable"))
                .flatMap(ruleDy -> JEXL.createScript(ruleDy.getString("condition")).getVariables().stream())
                .map(variable -> variable.get(0)).collect(Collectors.toSet());
        DynamicObject[] targets = new HRBaseServiceHelper("brm_target").query("id, number",
                new QFilter[]{new QFilter("scene", "=", policyDy.get("scene"))});
        // A target of the policy's scene gets one reference when its number is in that set; each
        // reference is saved separately.
        for (DynamicObject targetDy : targets) {
            if (variables.contains(targetDy.getString("number"))) {
                DynamicObject targetRefDy = targetRefHelper.generateEmptyDynamicObject();
                targetRefDy.set("policy", policyDy.getPkValue());
                targetRefDy.set("target", targetDy.getPkValue());
                targetRefHelper.saveOne(targetRefDy);
            }
        }
    }

    public static void handleTargetRefForBatch(List<DynamicObject> policyDys) {
        policyDys.forEach(CommonPolicyServiceUtil::handleTargetRef);
    }
}

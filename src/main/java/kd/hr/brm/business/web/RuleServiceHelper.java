/*
 * Looks up runtime rules by their design rule ids and maps each design id to its runtime rule.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 运行时规则查询
 */
public class RuleServiceHelper {

    /**
     * 设计规则ID -> 运行时规则
     */
    public static Map<Long, DynamicObject> queryRuntimeRule(Set<Long> ruleIds) {
        DynamicObject[] runtimeRules = new HRBaseServiceHelper("brm_ruleruntime").query("id, ruledesignid",
                new QFilter[]{new QFilter("ruledesignid", "in", ruleIds)});
        // When several runtime rules share a design id, the first one returned is kept instead of
        // throwing on the duplicate key.
        return Arrays.stream(runtimeRules).collect(Collectors.toMap(ruleDy -> ruleDy.getLong("ruledesignid"),
                Function.identity(), (first, second) -> first));
    }
}

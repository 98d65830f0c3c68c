/*
 * Loads policies and deletes the records attached to them: runtime rules by design rule id, and
 * rule entries and target references by policy id.
 */
package kd.hr.brm.business.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略及其规则、运行时规则、指标引用的查询与删除
 */
public class PolicyServiceHelper {

    private final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");

    public DynamicObject loadOnePolicy(Long policyId) {
        return policyHelper.loadSingle(policyId);
    }

    public DynamicObject[] loadPolicy(List<Long> policyIds) {
        // Selects only these fields, including the rule entry, so deleteDesignRuleList can clear
        // that entry and save it.
        return policyHelper.query("id, number, enable, status, scene, bizappid, entryrulelist",
                new QFilter[]{new QFilter("id", "in", policyIds)});
    }

    /**
     * 按设计规则ID删除运行时规则
     */
    public void deleteRuntimeRules(List<Long> ruleIds) {
        new HRBaseServiceHelper("brm_ruleruntime").deleteByFilter(new QFilter[]{new QFilter("ruledesignid", "in", ruleIds)});
    }

    /**
     * 规则分录随策略一起存放：清空仍存在的这些策略的规则
     */
    public void deleteDesignRuleList(List<Long> policyIds) {
        // Ids with no stored policy are skipped, since only the policies found are returned.
        DynamicObject[] policyDys = loadPolicy(policyIds);
        for (DynamicObject policyDy : policyDys) {
            policyDy.getDynamicObjectCollection("entryrulelist").clear();
        }
        // The rules are removed by saving each policy with an empty entry, not by a separate
        // delete.
        policyHelper.save(policyDys);
    }

    public void deleteAllTargetRefByPolicyId(List<Long> policyIds) {
        new HRBaseServiceHelper("brm_targetref").deleteByFilter(new QFilter[]{new QFilter("policy", "in", policyIds)});
    }
}

/*
 * Asks the rule engine service to refresh a cache by forwarding a method name and one key (scene
 * number, target id or policy id) through MessageUtil.callBree.
 */
package kd.hr.brm.business.service;

import kd.hr.brm.business.util.MessageUtil;

/**
 * 刷新规则引擎的缓存
 */
public class RuleEngineCacheService {

    public static void updatePolicyCache(String sceneNumber) {
        MessageUtil.callBree("updatePolicyCache", sceneNumber);
    }

    public static void updateTargetCache(Long targetId) {
        MessageUtil.callBree("updateTargetCache", targetId);
    }

    public static void updateTargetRefCache(Long policyId) {
        MessageUtil.callBree("updateTargetRefCache", policyId);
    }
}

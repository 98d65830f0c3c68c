/*
 * Sends rule, target and cache changes to the rule engine by invoking the named method on
 * IBREERuleService under "bree" through HRMServiceHelper.
 */
package kd.hr.brm.business.util;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 规则变更通知规则引擎
 */
public class MessageUtil {

    public static void updateRules(String ruleKey, String ruleIdsJson) {
        callBree("updateRules", ruleKey, ruleIdsJson);
    }

    public static void removeRules(String ruleIdsByKeyJson) {
        callBree("removeRules", ruleIdsByKeyJson);
    }

    public static void removeTargets(String targetId) {
        callBree("removeTargets", targetId);
    }

    /**
     * Arguments pass through unchanged and in order.
     */
    public static void callBree(String methodName, Object... args) {
        HRMServiceHelper.invokeHRMPService("bree", "IBREERuleService", methodName, args);
    }
}

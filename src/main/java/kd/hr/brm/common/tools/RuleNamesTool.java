/*
 * Joins app and scene numbers with an underscore, e.g. "hr" and "leave" give "hr_leave".
 */
package kd.hr.brm.common.tools;

/**
 * 规则命名工具
 */
public class RuleNamesTool {

    /**
     * 场景的规则键：应用编码_场景编码
     */
    public static String getSimpleKey(String appNumber, String sceneNumber) {
        return appNumber + "_" + sceneNumber;
    }
}

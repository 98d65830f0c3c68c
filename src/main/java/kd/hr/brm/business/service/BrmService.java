/*
 * Checks that an audit status string is A, B or C; null gives false.
 */
package kd.hr.brm.business.service;

/**
 * 规则管理通用校验
 */
public class BrmService {

    /**
     * 审核状态只能为A、B、C
     */
    public static boolean checkStatus(String status) {
        return "A".equals(status) || "B".equals(status) || "C".equals(status);
    }
}

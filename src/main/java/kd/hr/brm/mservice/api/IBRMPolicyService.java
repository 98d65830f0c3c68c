/*
 * Declares the policy service contract: add and modify, each single or batch and each with a
 * WithStatus variant, taking request maps and returning result maps, plus deletePolicy, which
 * takes policy ids and returns an int.
 */
package kd.hr.brm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 策略服务
 */
public interface IBRMPolicyService {

    Map<String, Object> addPolicy(Map<String, Object> policyMap);

    Map<String, Object> batchAddPolicy(List<Map<String, Object>> policyMapList);

    Map<String, Object> modifyPolicy(Map<String, Object> policyMap);

    Map<String, Object> batchModifyPolicy(List<Map<String, Object>> policyMapList);

    Map<String, Object> addPolicyWithStatus(Map<String, Object> policyMap);

    Map<String, Object> batchAddPolicyWithStatus(List<Map<String, Object>> policyMapList);

    Map<String, Object> modifyPolicyWithStatus(Map<String, Object> policyMap);

    Map<String, Object> batchModifyPolicyWithStatus(List<Map<String, Object>> policyMapList);

    int deletePolicy(List<Long> policyIds);
}

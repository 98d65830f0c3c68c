/*
 * Declares the rule-engine calls of the brm service, each taking and answering untyped maps. In
 * the tests shown, callRuleEngine answers its results as a DynamicObject and the ForOriginal calls
 * answer them as a plain Map. Each batch call answers one response per request, in request order.
 */
package kd.hr.brm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 规则执行服务
 */
public interface IBRMRuleService {

    Map<String, Object> callRuleEngine(Map<String, Object> requestMap);

    /**
     * Older batch form: one base request gives bizAppNumber and sceneNumber, and each map of the
     * list is the input of one call.
     */
    @Deprecated
    List<Map<String, Object>> batchCallRuleEngine(Map<String, Object> baseRequestMap,
                                                  List<Map<String, Object>> inputParamsMapList);

    Map<String, Object> callRuleEngineForOriginal(Map<String, Object> requestMap);

    List<Map<String, Object>> batchCallRuleEngine(List<Map<String, Object>> requestMapList);

    List<Map<String, Object>> batchCallRuleEngineForOriginal(List<Map<String, Object>> requestMapList);

    List<Map<String, Object>> batchCallRuleEngineDif(List<Map<String, Object>> requestMapList);
}

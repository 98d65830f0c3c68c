/*
 * Forwards rule-engine requests to the bree service's IBREERuleService through
 * HRMServiceHelper.invokeHRMPService and returns its map responses. callRuleEngine, both
 * batchCallRuleEngine overloads and batchCallRuleEngineDif pass every response map through
 * RuleEngineRespDyObjService.generateDynamicObjectInResp before returning it. The ForOriginal
 * methods return the remote result untouched. callRuleEngine and the list-only batchCallRuleEngine
 * build on the ForOriginal methods, so each remote call is made once.
 */
package kd.hr.brm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.mservice.api.IBRMRuleService;
import kd.hr.hbp.business.service.ruleengine.RuleEngineRespDyObjService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class BRMRuleService implements IBRMRuleService {

    private static final Log LOGGER = LogFactory.getLog(BRMRuleService.class);

    @Override
    public Map<String, Object> callRuleEngine(Map<String, Object> requestMap) {
        // Any result of generateDynamicObjectInResp is not kept; the same map object produced by
        // the remote call is the one returned.
        Map<String, Object> respMap = this.callRuleEngineForOriginal(requestMap);
        RuleEngineRespDyObjService.generateDynamicObjectInResp(respMap);
        return respMap;
    }

    @Deprecated
    @Override
    public List<Map<String, Object>> batchCallRuleEngine(
            Map<String, Object> baseRequestMap,
            List<Map<String, Object>> inputParamsMapList) {

        // Sends the shared base request and the input list as two separate arguments to the remote
        // batchCallRuleEngine, unlike the list-only overload, which sends one list of complete
        // request maps.
        List<Map<String, Object>> respMapList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "bree",
                "IBREERuleService",
                "batchCallRuleEngine",
                new Object[]{baseRequestMap, inputParamsMapList});

        // Each response map is handed to generateDynamicObjectInResp in list order, and the list
        // itself is returned as received.
        respMapList.forEach(RuleEngineRespDyObjService::generateDynamicObjectInResp);

        return respMapList;
    }

    @Override
    public Map<String, Object> callRuleEngineForOriginal(Map<String, Object> requestMap) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "bree",
                "IBREERuleService",
                "callRuleEngine",
                new Object[]{requestMap});
    }

    @Override
    public List<Map<String, Object>> batchCallRuleEngine(
            List<Map<String, Object>> requestMapList) {
        List<Map<String, Object>> respMapList = this.batchCallRuleEngineForOriginal(requestMapList);
        respMapList.forEach(RuleEngineRespDyObjService::generateDynamicObjectInResp);
        return respMapList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> batchCallRuleEngineForOriginal(
            List<Map<String, Object>> requestMapList) {

        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "bree",
                "IBREERuleService",
                "batchCallRuleEngine",
                new Object[]{requestMapList});
    }

    @Override
    public List<Map<String, Object>> batchCallRuleEngineDif(List<Map<String, Object>> requestMapList) {
        // Calls the remote batchCallRuleEngineDif operation and then processes each response the
        // same way batchCallRuleEngine does.
        List<Map<String, Object>> respMapList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "bree",
                "IBREERuleService",
                "batchCallRuleEngineDif",
                new Object[]{requestMapList});

        respMapList.forEach(RuleEngineRespDyObjService::generateDynamicObjectInResp);
        return respMapList;
    }
}

/*
 * Exposes an OpenAPI POST endpoint that forwards a list of rule requests to a remote service in
 * the brm application and returns its list of responses as a success result.
 */
package kd.hr.brm.mservice.openapi;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

@ApiController(value = "ruleEngineExe", desc = "HR规则引擎执行")
/**
 * HR规则引擎执行
 */
@ApiMapping("/openapi")
public class RuleExeApiController {

    @ApiPostMapping(value = "/callRuleEngine", desc = "执行规则")
    public CustomApiResult<List<Map<String, Object>>> callRuleEngine(@ApiParam("requestMapList 请求参数") List<Map<String, Object>> requestMapList) {

        // The whole list goes in one batch call, and the reply is cast unchecked, so a non-list
        // reply throws ClassCastException here.
        List<Map<String, Object>> respMap = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                "batchCallRuleEngineForOriginal", new Object[]{requestMapList});

        // Exceptions from the remote call propagate rather than becoming an error result.
        return CustomApiResult.success(respMap);

    }

}

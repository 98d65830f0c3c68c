// Stand-in for the platform's rule-engine answer converter: the results map becomes a DynamicObject.
package kd.hr.hbp.business.service.ruleengine;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleEngineRespDyObjService {

    @SuppressWarnings("unchecked")
    public static void generateDynamicObjectInResp(Map<String, Object> respMap) {
        if (respMap.get("results") instanceof Map) {
            DynamicObject results = new DynamicObject();
            ((Map<String, Object>) respMap.get("results")).forEach(results::set);
            respMap.put("results", results);
        }
    }
}

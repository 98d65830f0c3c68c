/*
 * Tests IBRMRuleService against rules written straight to the store, without the policy service.
 * setUp saves kbase "hr_retire" and one runtime rule "r1", then hands the rule to the engine and
 * refreshes the scene's policy cache. Each call is checked through assertHit, which looks at
 * success, hitRules and the pension result: age 65 gives 650 and age 30 gives no hit.
 * BRMTargetServiceTest reuses livePolicyRule to make rules whose condition is a target number.
 */
package kd.hr.brm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.brm.business.util.MessageUtil;
import kd.hr.brm.mservice.openapi.RuleExeApiController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

class BRMRuleServiceTest {

    /**
     * OLD (age 65) hits r1 and YOUNG (age 30) misses it.
     */
    private static final Map<String, Object> OLD = Map.of("bizAppNumber", "hr", "sceneNumber", "retire", "input", Map.of("age", 65));
    private static final Map<String, Object> YOUNG = Map.of("bizAppNumber", "hr", "sceneNumber", "retire", "input", Map.of("age", 30));

    /** A kbase for hr_retire and a rule "r1": age > 60 gives pension = age * 10. */
    @BeforeAll
    static void setUp() {
        DynamicObject kbase = new HRBaseServiceHelper("brm_kbase").generateEmptyDynamicObject();
        // The kbase number is the app plus "_" plus the scene number; a scene with no such kbase
        // answers a failure, as sceneWithoutKbaseAnswersFailure shows.
        kbase.set("number", "hr_retire");
        new HRBaseServiceHelper("brm_kbase").saveOne(kbase);
        livePolicyRule("retire", "age > 60", Map.of("pension", "age * 10"));
    }

    /** An enabled policy of the scene (app "hr") with one runtime rule "r1", told to the engine. */
    static void livePolicyRule(String sceneNumber, String condition, Map<String, String> results) {
        // The scene is a bare object holding only its number; it is never saved and is set on the
        // policy as an object.
        DynamicObject scene = new DynamicObject();
        scene.set("number", sceneNumber);
        DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").generateEmptyDynamicObject();
        policy.set("scene", scene);
        policy.set("enable", "1");
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        DynamicObject rule = new HRBaseServiceHelper("brm_ruleruntime").generateEmptyDynamicObject();
        rule.set("ruledesignid", rule.getPkValue());
        rule.set("ruletype", "policy");
        rule.set("number", "r1");
        // The runtime rule points at its policy by id, and that policy is enabled with "1".
        rule.set("policy", policy.getPkValue());
        rule.set("condition", condition);
        rule.set("results", results);
        new HRBaseServiceHelper("brm_ruleruntime").saveOne(rule);
        // The saved rule's id is handed to kbase hr_<scene> as a one-element list string such as
        // "[42]", and then the scene's policy cache is refreshed.
        MessageUtil.updateRules("hr_" + sceneNumber, "[" + rule.getPkValue() + "]");
        RuleEngineCacheService.updatePolicyCache(sceneNumber);
    }

    private static Object call(String method, Object... args) {
        // The arguments are passed as varargs, so the deprecated batch form can be sent its two
        // arguments.
        return HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService", method, args);
    }

    @SuppressWarnings("unchecked")
    private static void assertHit(Object resp, boolean hit) {
        Map<String, Object> respMap = (Map<String, Object>) resp;
        assertEquals(true, respMap.get("success"));
        assertEquals(hit ? List.of("r1") : List.of(), respMap.get("hitRules"));
        Object results = respMap.get("results");
        // callRuleEngine gives results as a DynamicObject and the ForOriginal calls give a Map, so
        // pension is read either way. On a miss, results must still be present, or the Map cast
        // leaves null and get fails.
        Object pension = results instanceof DynamicObject ? ((DynamicObject) results).get("pension") : ((Map<?, ?>) results).get("pension");
        // On a hit at 65 the pension is 65 * 10 = 650; on a miss it is null.
        assertEquals(hit ? 650 : null, pension);
    }

    @Test
    void callRuleEngineAnswersTheHitRuleAsDynamicObject() {
        Map<String, Object> resp = (Map<String, Object>) call("callRuleEngine", OLD);
        assertTrue(resp.get("results") instanceof DynamicObject);
        assertHit(resp, true);
        assertHit(call("callRuleEngine", YOUNG), false);
    }

    @Test
    void callRuleEngineForOriginalAnswersAMap() {
        Map<String, Object> resp = (Map<String, Object>) call("callRuleEngineForOriginal", OLD);
        assertTrue(resp.get("results") instanceof Map);
        assertHit(resp, true);
    }

    @Test
    void batchCallsAnswerOnePerRequest() {
        // Each of the three batch forms answers one response per request, in request order.
        for (String method : List.of("batchCallRuleEngine", "batchCallRuleEngineForOriginal", "batchCallRuleEngineDif")) {
            List<Object> resps = (List<Object>) call(method, List.of(OLD, YOUNG));
            assertHit(resps.get(0), true);
            assertHit(resps.get(1), false);
        }
    }

    @Test
    void batchCallWithBaseRequestTakesEachInput() {
        Map<String, Object> base = Map.of("bizAppNumber", "hr", "sceneNumber", "retire");
        // The base request carries no input, and each input map makes one call; age 61 gives 610
        // and age 20 misses.
        List<Object> resps = (List<Object>) call("batchCallRuleEngine", base, List.of(Map.of("age", 61), Map.of("age", 20)));
        assertEquals(2, resps.size());
        assertHit(resps.get(1), false);
        assertEquals(610, ((DynamicObject) ((Map<?, ?>) resps.get(0)).get("results")).get("pension"));
    }

    @Test
    void openApiCallRuleEngineAnswersTheOriginalResults() {
        // The open API takes a list of requests, and its data field holds one response each.
        List<Map<String, Object>> data = new RuleExeApiController().callRuleEngine(List.of(OLD)).data;
        assertHit(data.get(0), true);
    }

    @Test
    void sceneWithoutKbaseAnswersFailure() {
        // No kbase "hr_none" exists, so the answer has success false and a message naming that
        // kbase.
        Map<String, Object> resp = (Map<String, Object>) call("callRuleEngine", Map.of("bizAppNumber", "hr", "sceneNumber", "none"));
        assertFalse((Boolean) resp.get("success"));
        assertTrue(((String) resp.get("message")).contains("hr_none"));
    }
}

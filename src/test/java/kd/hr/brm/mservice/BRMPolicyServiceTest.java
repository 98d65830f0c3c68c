/*
 * Tests IBRMPolicyService through the call and addScene helpers of BRMSceneServiceTest. Each test
 * creates a scene of its own, stores policies with add or modify requests, and then checks the
 * effect in two ways: it runs the engine through pensionAt, and it reads stored rows by entity
 * name. Every policy built here has one rule whose result is pension = age * 10, so a hit at age
 * 65 answers 650 and a miss answers null. Because the engine is called by scene number, distinct
 * scene numbers keep one test's rules out of another's answers.
 */
package kd.hr.brm.mservice;

import static kd.hr.brm.mservice.BRMSceneServiceTest.addScene;
import static kd.hr.brm.mservice.BRMSceneServiceTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BRMPolicyServiceTest {

    /**
     * Invokes one policy method with a single argument. The answer is cast to the result map,
     * which carries resultCode, errorMsg and ids; deletePolicy answers a count instead and is
     * called directly.
     */
    private static Map<String, Object> policy(String method, Object arg) {
        return (Map<String, Object>) call("IBRMPolicyService", method, arg);
    }

    /** A policy with rule "r_<number>": the condition gives pension = age * 10. */
    private static Map<String, Object> policyMap(Long sceneId, String number, String condition, String enable, String status) {
        // The Map.of contents are copied into a HashMap because Map.of is immutable, and tests
        // later put into these maps (for example a new status).
        Map<String, Object> policyMap = new HashMap<>(Map.of("scene", sceneId, "number", number, "name", number,
                "enable", enable, "status", status));
        // The condition may be an expression such as "age > 60" or a target number such as
        // "senior"; the rule number is "r_" plus the policy number.
        policyMap.put("entryrulelist", List.of(new HashMap<>(Map.of("number", "r_" + number, "condition", condition,
                "results", Map.of("pension", "age * 10")))));
        return policyMap;
    }

    private static Long addPolicy(Long sceneId, String number, String condition, String enable, String status) {
        Map<String, Object> result = policy("addPolicy", policyMap(sceneId, number, condition, enable, status));
        // The errorMsg is the failure message, so a refused add shows the service's reason.
        assertEquals(200, result.get("resultCode"), String.valueOf(result.get("errorMsg")));
        return (Long) result.get("policyId");
    }

    /** The pension that the scene's rules give at that age, or null. */
    static Object pensionAt(String sceneNumber, int age) {
        // The engine is addressed by app "hr" and the scene number; BRMRuleServiceTest shows the
        // kbase it needs is named "hr_" plus the scene number.
        Map<?, ?> resp = (Map<?, ?>) call("IBRMRuleService", "callRuleEngineForOriginal",
                Map.of("bizAppNumber", "hr", "sceneNumber", sceneNumber, "input", Map.of("age", age)));
        // A null results map and a map with no pension both give null, so callers only see hit or
        // miss.
        return resp.get("results") == null ? null : ((Map<?, ?>) resp.get("results")).get("pension");
    }

    private static DynamicObject load(Long policyId) {
        // For a deleted id this gives null, which deletePolicyRemovesItAndItsRules relies on.
        return new HRBaseServiceHelper("brm_policy_edit").loadSingle(policyId);
    }

    /** The modify request of a stored policy: its rule by id with a new condition. */
    private static Map<String, Object> modifyMap(Long policyId, String condition) {
        // Modify requests name existing rules by id, so the id is read from the first stored entry
        // row instead of being made up.
        Long ruleId = load(policyId).getDynamicObjectCollection("entryrulelist").get(0).getLong("id");
        // The bu value is checked later as the bunumber of the rebuilt runtime rule.
        Map<String, Object> policyMap = new HashMap<>(Map.of("id", policyId, "bu", "BU1"));
        policyMap.put("entryrulelist", List.of(Map.of("id", ruleId, "condition", condition)));
        return policyMap;
    }

    @Test
    void addPolicyMakesItsRulesRunWithTheirTargets() {
        Long sceneId = addScene("poadd");
        // Target "senior" holds for age > 60, and the policy below uses "senior" as its condition,
        // so the engine must evaluate the target to answer.
        call("IBRMTargetService", "addTarget", new HashMap<>(Map.of("scene", sceneId, "number", "senior", "name", "Senior",
                "targettypegroup", "condition", "expression", "age > 60", "enable", "1")));
        Long policyId = addPolicy(sceneId, "p_add", "senior", "1", "C");
        assertEquals(650, pensionAt("poadd", 65));
        assertNull(pensionAt("poadd", 30));
        // Exactly one brm_targetref row links the policy to the target its rule uses.
        assertEquals(1, new HRBaseServiceHelper("brm_targetref").query("id", new QFilter[]{new QFilter("policy", "=", policyId)}).length);
    }

    @Test
    void batchAddPolicySavesAllOfOneScene() {
        Long sceneId = addScene("pobadd");
        Map<String, Object> result = policy("batchAddPolicy", List.of(policyMap(sceneId, "p_b1", "age > 60", "1", "C"),
                policyMap(sceneId, "p_b2", "age > 90", "0", "C"), policyMap(sceneId, "p_b5", "age > 20", "1", "A")));
        assertEquals(200, result.get("resultCode"));
        assertEquals(3, ((List<?>) result.get("policyResults")).size());
        assertEquals(650, pensionAt("pobadd", 65));
        // Age 30 would hit p_b5 (age > 20, giving 300) if status A policies ran, so null here
        // shows that only p_b1 is live.
        assertNull(pensionAt("pobadd", 30));
    }

    @Test
    void modifyPolicyRebuildsItsLiveRulesWithTheBu() {
        Long sceneId = addScene("pomod");
        Long policyId = addPolicy(sceneId, "p_mod", "age > 60", "1", "C");
        assertEquals(200, policy("modifyPolicy", modifyMap(policyId, "age > 70")).get("resultCode"));
        // The condition moved from age > 60 to age > 70, so 65 now misses and 75 gives 750.
        assertNull(pensionAt("pomod", 65));
        assertEquals(750, pensionAt("pomod", 75));
        DynamicObject[] runtimeRules = new HRBaseServiceHelper("brm_ruleruntime").query("id", new QFilter[]{new QFilter("policy", "=", policyId)});
        assertEquals("BU1", runtimeRules[0].getString("bunumber"));
    }

    @Test
    void batchModifyPolicyModifiesAll() {
        Long sceneId = addScene("pobmod");
        Long oneId = addPolicy(sceneId, "p_bm1", "age > 60", "1", "C");
        Long twoId = addPolicy(sceneId, "p_bm2", "age > 90", "1", "C");
        // After the modify, p_bm1 needs age > 70 and p_bm2 needs age > 50, so only p_bm2 answers
        // at 55, giving 550.
        Map<String, Object> result = policy("batchModifyPolicy", List.of(modifyMap(oneId, "age > 70"), modifyMap(twoId, "age > 50")));
        assertEquals(200, result.get("resultCode"));
        assertEquals(2, ((List<?>) result.get("policyResults")).size());
        assertEquals(550, pensionAt("pobmod", 55));
    }

    @Test
    void deletePolicyRemovesItAndItsRules() {
        Long sceneId = addScene("podel");
        Long policyId = addPolicy(sceneId, "p_del", "age > 60", "1", "C");
        assertEquals(1, call("IBRMPolicyService", "deletePolicy", List.of(policyId)));
        assertNull(load(policyId));
        assertNull(pensionAt("podel", 65));
        // An empty id list deletes nothing and answers 0 rather than an error.
        assertEquals(0, call("IBRMPolicyService", "deletePolicy", List.of()));
    }

    @Test
    void withStatusCallsRefuseEmptyRequestsAndUnknownStatus() {
        Long sceneId = addScene("post");
        // Status "D" is not an accepted status, while "C" and "A" are used elsewhere in these
        // tests.
        Map<String, Object> badStatus = policyMap(sceneId, "p_st", "age > 60", "1", "D");
        // The WithStatus calls refuse an empty request and an unknown status alike with 500; the
        // batch forms also refuse an empty list.
        for (String method : List.of("addPolicyWithStatus", "modifyPolicyWithStatus")) {
            assertEquals(500, policy(method, Map.of()).get("resultCode"));
            assertEquals(500, policy(method, badStatus).get("resultCode"));
        }
        for (String method : List.of("batchAddPolicyWithStatus", "batchModifyPolicyWithStatus")) {
            assertEquals(500, policy(method, List.of()).get("resultCode"));
            assertEquals(500, policy(method, List.of(badStatus)).get("resultCode"));
        }
        // The same map with only its status changed to C is accepted, so the status was its one
        // fault.
        badStatus.put("status", "C");
        assertEquals(200, policy("addPolicyWithStatus", badStatus).get("resultCode"));
    }

    @Test
    void addPolicyRefusesUnknownSceneAndInvalidPolicies() {
        Long sceneId = addScene("pobad");
        addPolicy(sceneId, "p_taken", "age > 60", "1", "C");
        // Id 1L is used in these tests as an id with no stored row, so the policy names an unknown
        // scene.
        assertEquals(500, policy("addPolicy", policyMap(1L, "p_new", "age > 60", "1", "C")).get("resultCode"));
        // The three refused policies have an empty number, a number already taken in the scene,
        // and an empty condition.
        for (Map<String, Object> invalid : List.of(policyMap(sceneId, "", "age > 60", "1", "C"),
                policyMap(sceneId, "p_taken", "age > 60", "1", "C"), policyMap(sceneId, "p_new", "", "1", "C"))) {
            assertEquals(500, policy("addPolicy", invalid).get("resultCode"));
        }
        Long otherId = addScene("pobad2");
        // A batch whose second policy is in another scene, or in an unknown one, is refused as a
        // whole.
        for (Long secondScene : new Long[]{otherId, 1L}) {
            Map<String, Object> result = policy("batchAddPolicy", List.of(policyMap(sceneId, "p_b3", "age > 1", "1", "C"),
                    policyMap(secondScene, "p_b4", "age > 1", "1", "C")));
            assertEquals(500, result.get("resultCode"));
        }
    }

    @Test
    void enableChangesAndForeignRuleIdsOfModify() {
        Long sceneId = addScene("poen");
        Long policyId = addPolicy(sceneId, "p_en", "age > 60", "1", "A");
        assertNull(pensionAt("poen", 65));
        // A modify request may carry only an id and one field; setting status C here makes the
        // status A policy live.
        assertEquals(200, policy("modifyPolicy", Map.of("id", policyId, "status", "C")).get("resultCode"));
        assertEquals(650, pensionAt("poen", 65));

        // Disabling stops the rule from answering and clears ruleenable on the stored rule row.
        assertEquals(200, policy("modifyPolicy", Map.of("id", policyId, "enable", "0")).get("resultCode"));
        assertNull(pensionAt("poen", 65));
        assertEquals(false, load(policyId).getDynamicObjectCollection("entryrulelist").get(0).getBoolean("ruleenable"));

        Map<String, Object> foreignRule = new HashMap<>(Map.of("id", policyId, "name", "changed"));
        foreignRule.put("entryrulelist", List.of(Map.of("id", 1L, "condition", "age > 1")));
        // The rule id 1L does not belong to this policy, so the whole modify is refused and the
        // name change is not saved either.
        assertEquals(500, policy("modifyPolicy", foreignRule).get("resultCode"));
        assertEquals("p_en", load(policyId).getString("name"));
        assertEquals(500, policy("modifyPolicy", Map.of("id", 1L)).get("resultCode"));
        assertEquals(500, policy("batchModifyPolicy", List.of(Map.of("id", 1L))).get("resultCode"));
    }
}

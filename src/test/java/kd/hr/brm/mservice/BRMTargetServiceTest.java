/*
 * Tests IBRMTargetService. addOldTarget creates a scene and a target "old_<scene>" with expression
 * age > 60. It also adds a live policy rule whose condition is that target's number and whose
 * result is pension "1". So whether the engine answers a pension at a given age shows whether the
 * target holds. The modify tests change the threshold or enable and read the effect through
 * pensionAt. The refusal tests check that bad ids, unknown scenes, referenced targets and disabled
 * targets are refused, and that refused requests leave nothing saved.
 */
package kd.hr.brm.mservice;

import static kd.hr.brm.mservice.BRMSceneServiceTest.addScene;
import static kd.hr.brm.mservice.BRMSceneServiceTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BRMTargetServiceTest {

    /**
     * The scene is put separately because modify requests pass null, which Map.of rejects.
     */
    private static Map<String, Object> targetMap(Object sceneId, String number, String expression, String enable) {
        Map<String, Object> targetMap = new HashMap<>(Map.of("number", number, "name", number, "targettypegroup", "condition",
                "expression", expression, "enable", enable));
        targetMap.put("scene", sceneId);
        return targetMap;
    }

    private static Map<String, Object> target(String method, Object arg) {
        return (Map<String, Object>) call("IBRMTargetService", method, arg);
    }

    /** Adds scene and target "old" (age > 60) and a policy rule of the scene that gives pension 1 when old. */
    private static Long addOldTarget(String sceneNumber) {
        Long sceneId = addScene(sceneNumber);
        Map<String, Object> result = target("addTarget", targetMap(sceneId, "old_" + sceneNumber, "age > 60", "1"));
        assertEquals(200, result.get("resultCode"), String.valueOf(result.get("errorMsg")));
        // The rule's condition is the target number, not an expression, so the rule holds only
        // while the target holds.
        BRMRuleServiceTest.livePolicyRule(sceneNumber, "old_" + sceneNumber, Map.of("pension", "1"));
        return (Long) result.get("targetId");
    }

    /**
     * True when the engine answers any pension at that age.
     */
    private static boolean pensionAt(String sceneNumber, int age) {
        return BRMPolicyServiceTest.pensionAt(sceneNumber, age) != null;
    }

    @Test
    void addTargetMakesTheEngineEvaluateIt() {
        addOldTarget("tg_add");
        assertTrue(pensionAt("tg_add", 65));
        assertTrue(!pensionAt("tg_add", 30));
    }

    @Test
    void modifyTargetChangesDisablesAndEnablesItsRuntimeRule() {
        Long targetId = addOldTarget("tg_mod");
        // A modify request with a null scene is accepted, and the target still works in its scene
        // afterwards.
        Map<String, Object> targetMap = targetMap(null, "old_tg_mod", "age > 70", "1");
        targetMap.put("id", targetId);
        assertEquals(200, target("modifyTarget", targetMap).get("resultCode"));
        // With the target's threshold at 70, age 65 misses and age 75 hits.
        assertTrue(!pensionAt("tg_mod", 65) && pensionAt("tg_mod", 75));
        targetMap.put("enable", "0");
        assertEquals(200, target("modifyTarget", targetMap).get("resultCode"));
        // Disabling the target makes its rule stop answering even at 75; enabling it again
        // restores the hit.
        assertTrue(!pensionAt("tg_mod", 75));
        targetMap.put("enable", "1");
        assertEquals(200, target("modifyTarget", targetMap).get("resultCode"));
        assertTrue(pensionAt("tg_mod", 75));
    }

    @Test
    void deleteTargetDeletesEnabledTargets() {
        Long targetId = addOldTarget("tg_del");
        Map<String, Object> result = target("deleteTarget", List.of(targetId));
        assertEquals(200, result.get("resultCode"));
        assertEquals(1, result.get("deleteSize"));
        // deleteIds is the id list written as a string, such as "[" + id + "]".
        assertEquals("[" + targetId + "]", result.get("deleteIds"));
    }

    @Test
    void addTargetRefusesUnknownSceneInvalidRequestAndUnparsableCondition() {
        Long sceneId = addScene("tg_bad");
        assertEquals(500, target("addTarget", targetMap(1L, "t_bad", "age > 1", "1")).get("resultCode"));
        Map<String, Object> invalid = targetMap(sceneId, "t_bad", "", "2");
        // Both faults are reported in one message, each sentence ending ". ", in this order.
        assertEquals("expression is required. enable must be 0 or 1. ", target("addTarget", invalid).get("errorMsg"));
        // "age >" cannot be parsed, so the add is refused.
        assertEquals(500, target("addTarget", targetMap(sceneId, "t_bad", "age >", "1")).get("resultCode"));
        // None of the three refused adds saved a target.
        assertEquals(0, new HRBaseServiceHelper("brm_target").query("id", new QFilter[]{new QFilter("number", "=", "t_bad")}).length);
        assertEquals(200, target("addTarget", targetMap(sceneId, "t_bad", "age > 1", "1")).get("resultCode"));
        // Adding the same number twice in the scene is refused with "already exists".
        assertTrue(((String) target("addTarget", targetMap(sceneId, "t_bad", "age > 1", "1")).get("errorMsg")).contains("already exists"));
    }

    @Test
    void modifyAndDeleteRefuseBadIdsReferencedAndDisabledTargets() {
        Long targetId = addOldTarget("tg_ref");
        DynamicObject ref = new HRBaseServiceHelper("brm_targetref").generateEmptyDynamicObject();
        // A brm_targetref row pointing at the target marks it as referenced.
        ref.set("target", targetId);
        new HRBaseServiceHelper("brm_targetref").saveOne(ref);
        Map<String, Object> disable = targetMap(null, "old_tg_ref", "age > 60", "0");
        // The modify is refused for a missing id, for 0, for the unknown id 1L, and for disabling
        // the referenced target.
        for (Object id : new Object[]{null, 0L, 1L, targetId}) {
            disable.put("id", id);
            assertEquals(500, target("modifyTarget", disable).get("resultCode"));
        }
        Map<String, Object> offMap = targetMap(addScene("tg_off"), "t_off", "age > 1", "0");
        Long offId = (Long) target("addTarget", offMap).get("targetId");
        // An empty list, a list with unknown id 1L, and a list holding the disabled target offId
        // are each refused, and the referenced target stays stored.
        for (List<Long> targetIds : List.of(List.<Long>of(), List.of(targetId, 1L), List.of(targetId, offId))) {
            assertEquals(500, target("deleteTarget", targetIds).get("resultCode"));
        }
        assertNotNull(new HRBaseServiceHelper("brm_target").loadSingle(targetId));
    }
}

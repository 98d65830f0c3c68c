/*
 * Tests IBRMSceneService and IBRMSceneParamService, and holds the call, sceneMap and addScene
 * helpers that the policy and target tests import. Every scene request belongs to app "hr", has
 * one integer input named age, and has two outputs: pension of category person and grade of
 * category org. The tests check stored brm_scene rows and service answers, and they also check
 * that refused requests leave nothing saved.
 */
package kd.hr.brm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

class BRMSceneServiceTest {

    /**
     * Invokes any brm service by interface name and method, passing the arguments as varargs;
     * methods with two arguments, such as getPolicyResultParams, work the same way.
     */
    static Object call(String service, String method, Object... args) {
        return HRMServiceHelper.invokeHRMPService("brm", service, method, args);
    }

    /** A scene request of app "hr": input age, outputs pension (person) and grade (org). */
    static Map<String, Object> sceneMap(String number) {
        // The map is a HashMap so that tests can put an id, enable, and even a null inputparams,
        // which Map.of would reject.
        Map<String, Object> sceneMap = new HashMap<>(Map.of("number", number, "name", number, "bizappid", "hr"));
        sceneMap.put("inputparams", List.of(Map.of("number", "age", "name", "Age", "datatype", "integer")));
        sceneMap.put("outputparams", List.of(Map.of("number", "pension", "name", "Pension", "category", "person"),
                Map.of("number", "grade", "name", "Grade", "category", "org")));
        return sceneMap;
    }

    /**
     * The add must answer 200, with errorMsg as the failure message, and the new id comes back as
     * sceneId.
     */
    static Long addScene(String number) {
        Map<String, Object> result = (Map<String, Object>) call("IBRMSceneService", "addScene", sceneMap(number));
        assertEquals(200, result.get("resultCode"), String.valueOf(result.get("errorMsg")));
        return (Long) result.get("sceneId");
    }

    private static DynamicObject[] scenesNumbered(String number) {
        // Counts stored scenes with that number, used to show refused adds saved nothing.
        return new HRBaseServiceHelper("brm_scene").query("id", new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void addSceneSavesTheSceneWithItsKbase() {
        Long sceneId = addScene("sc_add");
        assertEquals("sc_add", new HRBaseServiceHelper("brm_scene").loadSingle(sceneId).getString("number"));
        // A fresh scene runs at once with empty input and answers success, which shows that adding
        // the scene also made its kbase.
        Map<String, Object> resp = (Map<String, Object>) call("IBRMRuleService", "callRuleEngine",
                Map.of("bizAppNumber", "hr", "sceneNumber", "sc_add", "input", Map.of()));
        assertEquals(true, resp.get("success"));
    }

    @Test
    void modifySceneChangesNameEnableAndParams() {
        Long sceneId = addScene("sc_mod");
        Map<String, Object> sceneMap = sceneMap("sc_mod");
        sceneMap.put("id", sceneId);
        sceneMap.put("name", "renamed");
        sceneMap.put("enable", "0");
        // A null inputparams leaves the stored inputs as they were (age is still there below),
        // while the given outputparams replace the old outputs.
        sceneMap.put("inputparams", null);
        sceneMap.put("outputparams", List.of(Map.of("number", "bonus", "category", "person")));
        assertEquals(200, ((Map<?, ?>) call("IBRMSceneService", "modifyScene", sceneMap)).get("resultCode"));
        DynamicObject sceneDy = new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
        assertEquals("renamed", sceneDy.getString("name"));
        assertEquals("0", sceneDy.getString("enable"));
        assertEquals("age", sceneDy.getDynamicObjectCollection("inputparams").get(0).getString("number"));
        // After the modify, the policy result parameters are just the new bonus row, exactly as it
        // was sent.
        assertEquals(List.of(Map.of("number", "bonus", "category", "person")), call("IBRMSceneParamService", "getPolicyResultParams", sceneId, 0L));

        // The same request with the unknown id 1L is refused.
        sceneMap.put("id", 1L);
        assertEquals(500, ((Map<?, ?>) call("IBRMSceneService", "modifyScene", sceneMap)).get("resultCode"));
    }

    @Test
    void deleteSceneRemovesTheScenes() {
        Long sceneId = addScene("sc_del");
        Map<?, ?> result = (Map<?, ?>) call("IBRMSceneService", "deleteScene", List.of(sceneId));
        assertEquals(200, result.get("resultCode"));
        // deleteSize is the number of scenes deleted.
        assertEquals(1, result.get("deleteSize"));
        assertNull(new HRBaseServiceHelper("brm_scene").loadSingle(sceneId));
    }

    @Test
    void getSceneInputParamsAnswersTheInputRows() {
        Long sceneId = addScene("sc_in");
        assertEquals(List.of(Map.of("number", "age", "name", "Age", "datatype", "integer")),
                call("IBRMSceneParamService", "getSceneInputParams", sceneId));
        // An unknown scene id answers an empty list, not null or an error.
        assertEquals(List.of(), call("IBRMSceneParamService", "getSceneInputParams", 1L));
    }

    @Test
    void getPolicyResultParamsAnswersThePersonOutputs() {
        Long sceneId = addScene("sc_out");
        // Only outputs of category person are answered: grade, of category org, is left out.
        assertEquals(List.of(Map.of("number", "pension", "name", "Pension", "category", "person")),
                call("IBRMSceneParamService", "getPolicyResultParams", sceneId, 0L));
    }

    @Test
    void invalidScenesAreRefusedAndNothingIsSaved() {
        addScene("sc_taken");
        Map<String, Object> noNumber = sceneMap("");
        Map<String, Object> taken = sceneMap("sc_taken");
        Map<String, Object> repeatedParam = sceneMap("sc_rep");
        // The rows of a refused request are a repeated input number and an output row without a
        // number.
        repeatedParam.put("inputparams", List.of(Map.of("number", "age"), Map.of("number", "age")));
        Map<String, Object> outputWithoutNumber = sceneMap("sc_nonum");
        outputWithoutNumber.put("outputparams", List.of(Map.of("name", "Pension")));
        for (Map<String, Object> sceneMap : List.of(noNumber, taken, repeatedParam, outputWithoutNumber)) {
            Map<?, ?> result = (Map<?, ?>) call("IBRMSceneService", "addScene", sceneMap);
            assertEquals(500, result.get("resultCode"));
            // Every refusal message mentions "number", whatever the fault was.
            assertTrue(((String) result.get("errorMsg")).contains("number"));
        }
        // The taken number still has one scene, and none of the refused scenes was saved.
        assertEquals(1, scenesNumbered("sc_taken").length);
        assertEquals(0, scenesNumbered("sc_rep").length + scenesNumbered("sc_nonum").length);
    }

    @Test
    void deleteIsRefusedForEmptyUnknownDisabledOrUsedScenes() {
        Long usedId = addScene("sc_used");
        // A brm_target row pointing at the scene makes the scene used.
        DynamicObject targetDy = new HRBaseServiceHelper("brm_target").generateEmptyDynamicObject();
        targetDy.set("scene", new HRBaseServiceHelper("brm_scene").loadSingle(usedId));
        new HRBaseServiceHelper("brm_target").saveOne(targetDy);
        Map<String, Object> disabled = sceneMap("sc_off");
        disabled.put("enable", "0");
        Long disabledId = (Long) ((Map<?, ?>) call("IBRMSceneService", "addScene", disabled)).get("sceneId");

        // An empty list, a list mixing the used scene with unknown id 1L, and a disabled scene are
        // each refused.
        for (List<Long> sceneIds : List.of(List.<Long>of(), List.of(usedId, 1L), List.of(disabledId))) {
            assertEquals(500, ((Map<?, ?>) call("IBRMSceneService", "deleteScene", sceneIds)).get("resultCode"));
        }
        String errorMsg = (String) ((Map<?, ?>) call("IBRMSceneService", "deleteScene", List.of(usedId))).get("errorMsg");
        // The refusal for a used scene names the entity that refers to it.
        assertTrue(errorMsg.contains("brm_target"), errorMsg);
        // Neither scene was deleted by the refused calls, so a list with one bad id deletes
        // nothing.
        assertTrue(Arrays.stream(new Long[]{usedId, disabledId}).allMatch(id -> new HRBaseServiceHelper("brm_scene").loadSingle(id) != null));
    }
}

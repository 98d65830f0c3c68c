/*
 * Creates, modifies and deletes rule scenes for API callers and reports the outcome in a result
 * map instead of throwing on validation errors. Each write method validates the request first and
 * builds or loads scene DynamicObjects through SceneApiServiceHelper. Only then does it open a new
 * transaction in which SceneServiceHelper saves or deletes. resultCode is 200 on success and 500
 * on failure, with errorMsg holding the reason; success adds sceneId and sceneNumber, or
 * deleteSize for deletion.
 */
package kd.hr.brm.mservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.model.SceneInputParams;
import kd.hr.brm.business.model.SceneOutputParams;
import kd.hr.brm.business.util.KbaseAddUtil;
import kd.hr.brm.business.web.SceneApiServiceHelper;
import kd.hr.brm.business.web.SceneServiceHelper;
import kd.hr.brm.mservice.api.IBRMSceneService;
import kd.hr.hbp.common.util.HRStringUtils;

public class BRMSceneService implements IBRMSceneService {

    private static final Log LOGGER = LogFactory.getLog(BRMSceneService.class);
    private static final SceneApiServiceHelper SCENE_API_HELPER = new SceneApiServiceHelper();
    /**
     * The input and output key holders are passed to the same fill methods, so one piece of
     * filling code handles both the inputparams and outputparams lists.
     */
    private static final SceneInputParams SCENE_INPUT_KEYS = new SceneInputParams();
    private static final SceneOutputParams SCENE_OUTPUT_KEYS = new SceneOutputParams();

    @Override
    public Map<String, Object> addScene(Map<String, Object> sceneMap) {

        Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
        // The true flag marks this call as an add; modifyScene passes false to the same validator.
        String validMsg = SCENE_API_HELPER.validatorBasicInfo(sceneMap, true);

        if (HRStringUtils.isNotEmpty(validMsg)) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", validMsg);
            return resultObj;
        }

        DynamicObject sceneObj = SCENE_API_HELPER.generateSceneDy(sceneMap);

        // The list is cast unchecked from the request map. Input parameters are filled before
        // output parameters, and the first non-empty error message is returned before anything is
        // saved.
        List<Map<String, Object>> inputParamsList = (List<Map<String, Object>>) sceneMap.get("inputparams");

        String errMsg = SCENE_API_HELPER.fillParams(sceneObj, inputParamsList, SCENE_INPUT_KEYS);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", errMsg);
            return resultObj;
        }

        List<Map<String, Object>> outParamsList = (List<Map<String, Object>>) sceneMap.get("outputparams");

        errMsg = SCENE_API_HELPER.fillParams(sceneObj, outParamsList, SCENE_OUTPUT_KEYS);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", errMsg);
            return resultObj;
        }

        // The transaction starts only after every check has passed, so early returns leave nothing
        // to roll back. The save and the addKbase step share one new transaction; an exception
        // from either marks it for rollback, close in finally ends it, and the caller gets a 500
        // map instead of the exception.
        TXHandle txHandle = TX.requiresNew();
        SceneServiceHelper sceneServiceHelper;
        try {
            sceneServiceHelper = new SceneServiceHelper();
            sceneServiceHelper.saveScene(sceneObj);

            KbaseAddUtil.addKbase(sceneObj);

            resultObj.put("resultCode", 200);
            // The id and number are read after saveScene, from the saved object.
            resultObj.put("sceneId", sceneObj.getLong("id"));
            resultObj.put("sceneNumber", sceneObj.getString("number"));
        } catch (Exception ex) {
            LOGGER.error("save scene Exception: ", ex);
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", "save scene Exception: " + ex.toString());
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        return resultObj;
    }

    @Override
    public Map<String, Object> modifyScene(Map<String, Object> sceneMap) {

        Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
        String validMsg = SCENE_API_HELPER.validatorBasicInfo(sceneMap, false);

        if (HRStringUtils.isNotEmpty(validMsg)) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", validMsg);
            return resultObj;
        }

        DynamicObject sceneObj;
        // Unlike addScene, a KDException raised while building the scene object is turned into a
        // 500 result here.
        try {
            sceneObj = SCENE_API_HELPER.generateSceneDy(sceneMap);
        } catch (KDException kde) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", kde.getMessage());
            return resultObj;
        }

        List<Map<String, Object>> inputParamsList = (List<Map<String, Object>>) sceneMap.get("inputparams");

        // fillParamsForModify replaces fillParams, with the same input-then-output order and the
        // same early return on the first error.
        String errMsg = SCENE_API_HELPER.fillParamsForModify(sceneObj, inputParamsList, SCENE_INPUT_KEYS);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", errMsg);
            return resultObj;
        }

        List<Map<String, Object>> outParamsList = (List<Map<String, Object>>) sceneMap.get("outputparams");

        errMsg = SCENE_API_HELPER.fillParamsForModify(sceneObj, outParamsList, SCENE_OUTPUT_KEYS);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", errMsg);
            return resultObj;
        }

        // Uses the same transaction pattern as addScene, but without the addKbase step.
        TXHandle txHandle = TX.requiresNew();
        try {
            SceneServiceHelper sceneServiceHelper = new SceneServiceHelper();
            sceneServiceHelper.saveScene(sceneObj);

            resultObj.put("resultCode", 200);
            resultObj.put("sceneId", sceneObj.getLong("id"));
            resultObj.put("sceneNumber", sceneObj.getString("number"));
        } catch (Exception ex) {
            LOGGER.error("save scene Exception: ", ex);
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", "save scene Exception: " + ex.toString());
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        return resultObj;
    }

    @Override
    public Map<String, Object> deleteScene(List<Long> sceneIds) {

        Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);

        // A null or empty id list is refused before any scene is loaded.
        if (sceneIds == null || sceneIds.isEmpty()) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", "request params sceneIds is empty!");
            return resultObj;
        }

        SceneServiceHelper serviceHelper = new SceneServiceHelper();
        DynamicObject[] sceneArray = serviceHelper.loadScenes(sceneIds);

        // If fewer scenes load than ids were sent, the whole request is refused and nothing is
        // deleted.
        if (sceneIds.size() > sceneArray.length) {
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", "request params sceneIds not all load success!");
            return resultObj;
        }

        // One builder is shared by every scene in the loop and is filled by checkSceneForDel. The
        // first scene that fails either check ends the request, so later scenes are not checked.
        StringBuilder errorMsg = new StringBuilder(" params check error: ");
        for (DynamicObject sceneObj : sceneArray) {

            // A true result from checkSceneEnableForDel refuses the deletion, with a message
            // naming the scene's primary key.
            if (SCENE_API_HELPER.checkSceneEnableForDel(sceneObj)) {
                resultObj.put("resultCode", 500);
                resultObj.put("errorMsg", String.format(Locale.ROOT, "scene(id: %s ) is disabled, "
                        + "do not allow to delete! ", sceneObj.getPkValue()));
                return resultObj;
            }

            if (SCENE_API_HELPER.checkSceneForDel(sceneObj, errorMsg)) {
                resultObj.put("resultCode", 500);
                resultObj.put("errorMsg", errorMsg.toString());
                return resultObj;
            }
        }

        TXHandle txHandle = TX.requiresNew();
        try {
            serviceHelper.deleteScenes(sceneIds);

            resultObj.put("resultCode", 200);
            // deleteSize reports how many ids were requested, not a count returned by
            // deleteScenes.
            resultObj.put("deleteSize", sceneIds.size());
        } catch (Exception ex) {
            LOGGER.error("delete scene Exception: ", ex);
            resultObj.put("resultCode", 500);
            resultObj.put("errorMsg", "delete scene Exception: " + ex.toString());
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        return resultObj;
    }
}

/*
 * Validates scene request maps, turns them into scene objects with parameter rows, and checks
 * whether a scene may be deleted. Validation returns an error string that is empty on success.
 * generateSceneDy then creates or loads the scene, and fillParams or fillParamsForModify writes
 * input or output rows chosen by the SceneInputParams passed in. The deletion checks look at the
 * enable flag and at policies and targets that point to the scene.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.model.SceneInputParams;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 场景API的校验与组装
 */
public class SceneApiServiceHelper {

    /**
     * 编码、名称、应用必填，修改时ID必填，编码在场景中唯一
     *
     * @return 错误信息，校验通过时为空
     */
    public String validatorBasicInfo(Map<String, Object> sceneMap, boolean isAdd) {
        // Checks append rather than return, so all problems come back in one string.
        StringBuilder errorMsg = new StringBuilder();
        for (String key : new String[]{"number", "name", "bizappid"}) {
            if (HRStringUtils.isEmpty((String) sceneMap.get(key))) {
                errorMsg.append(key).append(" is required. ");
            }
        }
        Object sceneId = sceneMap.get("id");
        if (!isAdd && sceneId == null) {
            errorMsg.append("id is required. ");
        }
        DynamicObject[] sameNumber = new HRBaseServiceHelper("brm_scene").query("id",
                new QFilter[]{new QFilter("number", "=", sceneMap.get("number"))});
        // On add the id is null, so any scene with that number is a clash; on modify the scene's
        // own row is allowed.
        if (Arrays.stream(sameNumber).anyMatch(sceneDy -> !Objects.equals(sceneDy.getPkValue(), sceneId))) {
            errorMsg.append("number ").append(sceneMap.get("number")).append(" already exists. ");
        }
        return errorMsg.toString();
    }

    /**
     * 新增时生成新场景，修改时按ID加载
     */
    public DynamicObject generateSceneDy(Map<String, Object> sceneMap) {
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject sceneDy;
        if (sceneMap.get("id") == null) {
            sceneDy = sceneHelper.generateEmptyDynamicObject();
            // New scenes default to enabled; an enable key in the request overrides this below.
            sceneDy.set("enable", "1");
        } else {
            sceneDy = sceneHelper.loadSingle(sceneMap.get("id"));
            if (sceneDy == null) {
                // A given id that loads nothing raises KDException.
                throw new KDException(String.format(Locale.ROOT, "scene(id: %s ) does not exist.", sceneMap.get("id")));
            }
        }
        sceneDy.set("number", sceneMap.get("number"));
        sceneDy.set("name", sceneMap.get("name"));
        // The app is set as a new object that carries only the request's number.
        DynamicObject bizApp = new DynamicObject();
        bizApp.set("number", sceneMap.get("bizappid"));
        sceneDy.set("bizappid", bizApp);
        if (sceneMap.containsKey("enable")) {
            sceneDy.set("enable", sceneMap.get("enable"));
        }
        return sceneDy;
    }

    /**
     * 参数编码必填且在列表中唯一
     *
     * @return 错误信息，无错误时为空
     */
    public String fillParams(DynamicObject sceneDy, List<Map<String, Object>> paramsList, SceneInputParams paramKeys) {
        // A null list leaves the rows untouched and reports no error.
        if (paramsList == null) {
            return "";
        }
        DynamicObjectCollection paramCol = sceneDy.getDynamicObjectCollection(paramKeys.entryName);
        Set<Object> numbers = new HashSet<>();
        for (Map<String, Object> paramMap : paramsList) {
            Object number = paramMap.get("number");
            // Stops at the first bad row; rows added before it stay in the collection.
            if (HRStringUtils.isEmpty((String) number)) {
                return paramKeys.entryName + ": number is required.";
            }
            // Set.add returns false for a repeat, e.g. numbers a, b, a fail on the third with
            // "inputparams: number a is repeated.".
            if (!numbers.add(number)) {
                return paramKeys.entryName + ": number " + number + " is repeated.";
            }
            DynamicObject paramDy = paramCol.addNew();
            paramKeys.keys.forEach(key -> paramDy.set(key, paramMap.get(key)));
        }
        return "";
    }

    /**
     * 参数列表为null时保留原参数，否则替换
     */
    public String fillParamsForModify(DynamicObject sceneDy, List<Map<String, Object>> paramsList, SceneInputParams paramKeys) {
        if (paramsList != null) {
            // An empty list therefore clears every row, while null keeps them.
            sceneDy.getDynamicObjectCollection(paramKeys.entryName).clear();
        }
        return fillParams(sceneDy, paramsList, paramKeys);
    }

    /**
     * 禁用的场景不允许删除
     */
    public boolean checkSceneEnableForDel(DynamicObject sceneDy) {
        // True only when enable is exactly "0"; null or "1" give false.
        return HRStringUtils.equals("0", sceneDy.getString("enable"));
    }

    /**
     * 被策略或指标引用的场景不允许删除，原因追加到errorMsg
     */
    public boolean checkSceneForDel(DynamicObject sceneDy, StringBuilder errorMsg) {
        boolean isUsed = false;
        // Both entities are checked so the message can name each one that uses the scene.
        for (String entityName : new String[]{"brm_policy_edit", "brm_target"}) {
            if (new HRBaseServiceHelper(entityName).query("id", new QFilter[]{new QFilter("scene", "=", sceneDy.getPkValue())}).length > 0) {
                errorMsg.append(String.format(Locale.ROOT, "scene(id: %s ) is used by %s. ", sceneDy.getPkValue(), entityName));
                isUsed = true;
            }
        }
        return isUsed;
    }
}

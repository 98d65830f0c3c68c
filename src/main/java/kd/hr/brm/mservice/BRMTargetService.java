/*
 * Adds, modifies and deletes rule targets for API callers, returning a map with resultCode 200 or
 * 500 and either errorMsg or the target's id and number, or the deleted ids. Adding and modifying
 * save the target through TargetApiServiceHelper inside a new transaction. For enabled targets
 * that need it, they also build a brm_ruleruntime record, pre-compile the rules collected during
 * that build, save the record and announce its id through MessageUtil.updateRules. Disabling a
 * modified target removes its runtime record instead. Exceptions inside the transaction mark it
 * for rollback, so the target save is not kept when a later step fails.
 */
package kd.hr.brm.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.service.CommonPolicyServiceUtil;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.brm.business.service.TargetApiServiceHelper;
import kd.hr.brm.business.util.MessageUtil;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.brm.mservice.api.IBRMTargetService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class BRMTargetService implements IBRMTargetService {
    private static final int SUCCESS_CODE = 200;
    private static final int ERROR_CODE = 500;
    private static final Log LOGGER = LogFactory.getLog(BRMTargetService.class);

    @Override
    public Map<String, Object> addTarget(Map<String, Object> targetMap) {
        Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);

        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        // The scene is looked up by the request's scene value, reading only its number and its
        // business app's number; both later form the key passed to MessageUtil.updateRules.
        DynamicObject sceneDy = sceneHelper.queryOriginalOne("number, bizappid.number", targetMap.get("scene"));
        if (sceneDy == null) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("请求参数错误，场景不存在。", "BRMTargetService_0", "hrmp-brm-mservice"));
            return resultObj;
        }

        StringBuilder errorMsg = new StringBuilder();
        // Validation runs only after the scene is found, so a missing scene is reported before any
        // field errors.
        if (!TargetApiServiceHelper.validateTargetRequestMap(targetMap, errorMsg, true)) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", errorMsg.toString());
            return resultObj;
        }

        DynamicObject targetDy = TargetApiServiceHelper.generateTargetDy(targetMap);
        // A null from generateTargetDy ends the request before any transaction is opened.
        if (targetDy == null) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", "generate target failed.");
            return resultObj;
        }

        TXHandle txHandle = TX.requiresNew();
        try {
            TargetApiServiceHelper.saveTarget(targetDy);

            String isEnable = targetDy.getString("enable");
            // Here the target type is read from the request map, and only enabled targets of type
            // condition get a runtime record. modifyTarget instead reads the type from the stored
            // object and skips only function.
            String targetType = (String) targetMap.get("targettypegroup");
            if (HRStringUtils.equals("1", isEnable) && HRStringUtils.equals("condition", targetType)) {
                Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);
                String appNumber = sceneDy.getString("bizappid.number");
                String sceneNumber = sceneDy.getString("number");
                // null means there is no existing runtime record, so a new one is built. The build
                // fills needValidRuntimeRules, which goes to preCompileRules before the runtime
                // record is saved; an exception there rolls back the target save as well.
                DynamicObject runtimeTarget = TargetApiServiceHelper.generateRuntimeTargetDy(
                        targetDy, null, needValidRuntimeRules, appNumber, sceneNumber);

                CommonPolicyServiceUtil.preCompileRules(needValidRuntimeRules);

                HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
                runtimeRuleHelper.saveOne(runtimeTarget);

                // The message carries a JSON array holding the one runtime id, for example [123],
                // and is sent last, after the runtime save.
                List<Long> ruleIds = Lists.newArrayList(runtimeTarget.getLong("id"));
                MessageUtil.updateRules(RuleNamesTool.getSimpleKey(appNumber, sceneNumber),
                        SerializationUtils.toJsonString(ruleIds));
            }

            resultObj.put("resultCode", SUCCESS_CODE);
            resultObj.put("targetId", targetDy.getLong("id"));
            resultObj.put("targetNumber", targetDy.getString("number"));
        } catch (Exception ex) {
            LOGGER.error("rule_transfer_exception: ", ex);
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", "rule transfer exception: " + ex.getMessage());
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        return resultObj;
    }

    @Override
    public Map<String, Object> modifyTarget(Map<String, Object> targetMap) {
        Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
        // The id must be stored in the map as a Long; a null or 0 is refused.
        Long targetId = (Long) targetMap.get("id");

        if (targetId == null || targetId == 0) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("请求参数错误，指标ID值不合法。", "BRMTargetService_1", "hrmp-brm-mservice"));
            return resultObj;
        }

        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        DynamicObject targetDb = null;
        try {
            // A KDException while loading is only logged, and the target is then treated as
            // missing.
            targetDb = targetHelper.loadSingle(targetId);
        } catch (KDException kde) {
            LOGGER.warn("load target failed. targetId: {}. KDException: {}", targetId, kde.getMessage());
        }

        if (targetDb == null) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("请求参数错误，指标不存在。", "BRMTargetService_2", "hrmp-brm-mservice"));
            return resultObj;
        }

        // When enable is absent, the request counts as a disable with the value 0.
        String enableReq = (String) targetMap.getOrDefault("enable", "0");

        String enableDb = targetDb.getString("enable");
        // A change from enabled in the database to disabled in the request is refused while the
        // target is still referenced; every other transition passes this check.
        if (HRStringUtils.equals(enableDb, "1") && HRStringUtils.equals(enableReq, "0")
                && TargetApiServiceHelper.isExistTargetRef(targetId)) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("已被引用的指标不允许禁用。", "BRMTargetService_3", "hrmp-brm-mservice"));
            return resultObj;
        }

        StringBuilder errorMsg = new StringBuilder();
        if (!TargetApiServiceHelper.validateTargetRequestMap(targetMap, errorMsg, true)) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", errorMsg.toString());
            return resultObj;
        }

        // Request values are copied onto the loaded object, so the save below updates the existing
        // record.
        TargetApiServiceHelper.fillTargetValue(targetMap, targetDb);

        saveTarget(targetId, targetDb, enableReq, enableDb, resultObj);

        return resultObj;
    }

    /**
     * Writes its outcome into the caller's resultObj rather than returning it.
     */
    private void saveTarget(Long targetId, DynamicObject targetDb, String enableReq, String enableDb,
                            Map<String, Object> resultObj) {

        TXHandle txHandle = TX.requiresNew();
        try {
            TargetApiServiceHelper.saveTarget(targetDb);

            // Every type except function goes through runtime handling, including the disable path
            // that removes runtime records.
            if (!HRStringUtils.equals(targetDb.getString("targettypegroup"), "function")) {
                this.processConditionTargetRuntimeRule(targetId, targetDb, enableReq, enableDb);
            }

            resultObj.put("resultCode", SUCCESS_CODE);
            resultObj.put("targetId", targetDb.getLong("id"));
            resultObj.put("targetNumber", targetDb.getString("number"));

            // The cache update runs after the runtime work and inside the try block, so a failure
            // here also rolls back the save and returns 500.
            RuleEngineCacheService.updateTargetCache(targetDb.getLong("id"));
        } catch (Exception ex) {
            LOGGER.error("rule_transfer_exception: ", ex);
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", "rule transfer exception: " + ex.getMessage());
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * Chooses by the requested and stored enable flags. Requested 1 with stored 1 reloads the
     * existing runtime record by design id and rebuilds it. Requested 1 with any other stored
     * value builds a new record. Any other requested value with stored 1 deletes the runtime
     * record and sends removeTargets with the id. Otherwise nothing happens. Any exception reaches
     * the catch in saveTarget and rolls back.
     */
    private void processConditionTargetRuntimeRule(Long targetId, DynamicObject targetDb, String enableReq,
                                                   String enableDb) throws Exception {

        Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.equals(enableReq, "1")) {

            // Scene and business app are read from references on the target record; their numbers
            // form the same message key that addTarget uses.
            DynamicObject scene = targetDb.getDynamicObject("scene");
            String sceneNumber = scene.getString("number");

            DynamicObject bizApp = targetDb.getDynamicObject("bizapp");
            String bizAppNumber = bizApp.getString("number");

            HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
            DynamicObject runtimeTarget;
            if (HRStringUtils.equals(enableDb, "1")) {
                runtimeTarget = TargetApiServiceHelper.queryRuntimeTargetByDesignId(targetId);
                runtimeTarget = TargetApiServiceHelper.generateRuntimeTargetDy(targetDb, runtimeTarget, needValidRuntimeRules, bizAppNumber, sceneNumber);
            } else {
                runtimeTarget = TargetApiServiceHelper.generateRuntimeTargetDy(
                        targetDb, null, needValidRuntimeRules, bizAppNumber, sceneNumber);
            }

            // As in addTarget, rules gathered during the build are pre-compiled before the runtime
            // record is saved.
            CommonPolicyServiceUtil.preCompileRules(needValidRuntimeRules);

            runtimeRuleHelper.saveOne(runtimeTarget);
            List<Long> ruleIds = Lists.newArrayList(runtimeTarget.getLong("id"));
            MessageUtil.updateRules(RuleNamesTool.getSimpleKey(bizAppNumber, sceneNumber),
                    SerializationUtils.toJsonString(ruleIds));
        } else if (HRStringUtils.equals(enableDb, "1")) {
            List<Long> targetIdList = Lists.newArrayListWithCapacity(16);
            targetIdList.add(targetId);
            TargetApiServiceHelper.deleteRuntimeTargetByDesignId(targetIdList);
            MessageUtil.removeTargets(String.valueOf(targetId));
        }
    }

    @Override
    public Map<String, Object> deleteTarget(List<Long> targetIds) {
        Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);

        if (targetIds == null || targetIds.isEmpty()) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("指标ID值为空。", "BRMTargetService_4", "hrmp-brm-mservice"));
            return resultObj;
        }

        // If fewer targets are found than ids were sent, nothing is deleted.
        DynamicObject[] targets = TargetApiServiceHelper.queryTargetListById(targetIds);
        if (targetIds.size() > targets.length) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("请求中有指标为空。", "BRMTargetService_5", "hrmp-brm-mservice"));
            return resultObj;
        }

        // A single target with enable 0 blocks the whole request, so only lists made up entirely
        // of enabled targets are deleted.
        boolean hasDisabled = Arrays.stream(targets).anyMatch(target -> HRStringUtils.equals(target.getString("enable"), "0"));

        if (hasDisabled) {
            resultObj.put("resultCode", ERROR_CODE);
            resultObj.put("errorMsg", ResManager.loadKDString("存在禁用指标，不允许删除，只允许删除启用指标。", "BRMTargetService_6", "hrmp-brm-mservice"));
            return resultObj;
        }

        // No transaction is opened here. deleteSize is the count returned by the helper, while
        // deleteIds echoes the requested ids as JSON.
        int delSize = TargetApiServiceHelper.deleteTargetListById(targetIds);

        resultObj.put("resultCode", SUCCESS_CODE);
        resultObj.put("deleteSize", delSize);
        resultObj.put("deleteIds", SerializationUtils.toJsonString(targetIds));

        return resultObj;
    }
}

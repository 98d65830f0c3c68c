/*
 * Adds, modifies and deletes rule policies, one at a time or in batches, and keeps each policy's
 * runtime rules, the engine's policy cache, its target references and the broadcast rule messages
 * in step. Every public write method returns a result map; it puts an error code under
 * "resultCode" and a message under "errorMsg" when validation or the save fails. The WithStatus
 * variants only add a request and status check before delegating to the plain methods. Database
 * writes of each call run in a new transaction, and rule ids are broadcast through MessageUtil
 * only after that transaction closes without an exception. The modify paths first gather the
 * runtime rule ids to add and to delete, then pass them to a private save step.
 */
package kd.hr.brm.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.AddPolicyServiceUtil;
import kd.hr.brm.business.service.BrmService;
import kd.hr.brm.business.service.CommonPolicyServiceUtil;
import kd.hr.brm.business.service.ModifyPolicyServiceUtil;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.brm.business.util.KbaseAddUtil;
import kd.hr.brm.business.util.MessageUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.brm.mservice.api.IBRMPolicyService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class BRMPolicyService implements IBRMPolicyService {

	private static final Log LOGGER = LogFactory.getLog(BRMPolicyService.class);
	/**
	 * Project name given to ResManager.loadKDString for every localized error message in this
	 * class.
	 */
	private static final String HRMP_BRM_MSERVICE = "hrmp-brm-mservice";
	/**
	 * Resource keys for the "request is empty" message (_1) and the "status missing or invalid"
	 * message (_2).
	 */
	private static final String BRM_POLICY_SERVICE_1 = "BRMPolicyService_1";
	private static final String BRM_POLICY_SERVICE_2 = "BRMPolicyService_2";

	/**
	 * Looks up the scene by the value under "scene" and builds the policy entity. When the policy
	 * has enable "1" and status "C", its enabled rules are turned into runtime rules, precompiled
	 * and saved, and the scene cache is refreshed. All writes share one new transaction. On
	 * success the enabled rule ids are broadcast under the app and scene key. A failure marks
	 * rollback and returns 500 with the exception message.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> addPolicy(Map<String, Object> policyMap) {
		HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);

		HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
		// queryOne loads the scene by primary key. Its number and bizappid.number supply the scene
		// and app values used for runtime rules and the broadcast key.
		DynamicObject sceneDy = sceneHelper.queryOne("number, bizappid, bizappid.number", policyMap.get("scene"));
		if (sceneDy == null) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg",
					ResManager.loadKDString("策略参数错误，场景不存在。", "BRMPolicyService_0", HRMP_BRM_MSERVICE));
			return resultObj;
		}
		String app = sceneDy.getString("bizappid.number");
		String sceneNum = sceneDy.getString("number");
		// 获取policyDy
		DynamicObject policyDy = AddPolicyServiceUtil.generatePolicyDy(policyMap, resultObj);
		// generatePolicyDy returns null after writing its own error into resultObj, which is
		// returned unchanged.
		if (policyDy == null) {
			return resultObj;
		}

		// 保存后进行广播的ruleIds
		List<Long> ruleIdsForBroadcast = null;
		// requiresNew opens a separate transaction. The finally block closes it on every path, and
		// markRollback in the catch discards the kbase, runtime rule and policy writes made before
		// the failure.
		TXHandle txHandle = TX.requiresNew();
		try {
			// 若kbase不存在则新建
			KbaseAddUtil.addKbase(sceneDy);
			// Runtime rules are produced only for enable "1" with status "C". Any other
			// combination saves the design policy alone, and ruleIdsForBroadcast stays null, so no
			// update is broadcast.
			if (HRStringUtils.equals(policyDy.getString("enable"), "1") 
					&& HRStringUtils.equals(policyDy.getString("status"), "C")) {
				Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);
				// 获取ruleCol
				DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");
				DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
				// Only entries with ruleenable true get runtime rows and are broadcast. Disabled
				// entries stay on the policy without a runtime row.
				List<DynamicObject> ruleList = ruleCol.stream().filter(ruleDy -> ruleDy.getBoolean("ruleenable"))
						.collect(Collectors.toList());

				// 转化规则
				AddPolicyServiceUtil.newRuntimeRules(policyDy, ruleList, runtimeRuleCol, app, sceneNum,
						needValidRuntimeRules);

				// 预编译规则
				CommonPolicyServiceUtil.preCompileRules(needValidRuntimeRules);

				// 保存
				HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
				// runtimeRuleCol was filled by newRuntimeRules above. It is saved inside the same
				// transaction as the policy, so a later failure rolls both back.
				runtimeRuleHelper.save(runtimeRuleCol);
				RuleEngineCacheService.updatePolicyCache(sceneNum);
				CommonPolicyServiceUtil.handleTargetRef(policyDy);
				ruleIdsForBroadcast = ruleList.stream().map(ruleDy -> ruleDy.getLong("id"))
						.collect(Collectors.toList());
			}
			// Because the first branch requires enable "1", this branch only touches policies with
			// enable "0". Any other enable value leaves the rule flags as supplied.
			if (HRStringUtils.equals(policyDy.getString("enable"), "0")) {
				policyDy.getDynamicObjectCollection("entryrulelist").forEach(ruleDy -> ruleDy.set("ruleenable", false));
			}
			policyHelper.saveOne(policyDy);
		} catch (Exception ex) {
			LOGGER.error("rule_transfer_exception: ", ex);
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", "rule transfer exception: " + ex.getMessage());
			txHandle.markRollback();
			return resultObj;
		} finally {
			txHandle.close();
		}
		if (ruleIdsForBroadcast != null) {
			// The broadcast runs after the transaction has closed, so a rolled-back save never
			// announces rule ids.
			MessageUtil.updateRules(RuleNamesTool.getSimpleKey(app, sceneNum), SerializationUtils.toJsonString(ruleIdsForBroadcast));
		}
		return resultObj;
	}

	/**
	 * The whole batch shares one key from handleSceneForPolicyCol. Its two "_" parts are passed
	 * where addPolicy passes the app number and the scene number. Runtime rules from every
	 * qualifying policy are collected into one collection and one precompile map, then saved
	 * together with all policies. On success resultCode is 200, and the rule ids of every policy
	 * are broadcast under the shared key.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> batchAddPolicy(List<Map<String, Object>> policyMapList) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		String kbaseKey = CommonPolicyServiceUtil.handleSceneForPolicyCol(policyMapList, resultObj);
		if (kbaseKey == null) {
			return resultObj;
		}
		// Example: a key "hr_s1" splits into "hr" at index 0 and "s1" at index 1.
		String[] kbaseKeySp = kbaseKey.split("_");

		// 获取policyCol
		DynamicObjectCollection policyCol = AddPolicyServiceUtil.generatePolicyCol(policyMapList, resultObj);
		if (policyCol == null) {
			return resultObj;
		}

		// 查询场景
		Set<Object> scenePkIds = policyCol.stream().map(policy -> policy.get("scene")).collect(Collectors.toSet());
		HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
		DynamicObject[] sceneDyCol = sceneHelper.query("number, bizappid, bizappid.number",
				new QFilter[] { new QFilter("id", "in", scenePkIds) });

		// 生成/更新运行时规则
		DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
		TXHandle txHandle = TX.requiresNew();
		try {
			// 若kbase不存在则新建
			KbaseAddUtil.addKbaseBatch(sceneDyCol);
			Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);
			// The loop only builds entities. Nothing is written until after precompilation, so a
			// precompile exception leaves no partial save.
			for (DynamicObject policyDy : policyCol) {
				// As in addPolicy, runtime rules are built only for a policy with enable "1" and
				// status "C".
				if (HRStringUtils.equals(policyDy.getString("enable"), "1")
						&& HRStringUtils.equals(policyDy.getString("status"), "C")) {
					DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");
					List<DynamicObject> ruleList = ruleCol.stream().filter(ruleDy -> ruleDy.getBoolean("ruleenable"))
							.collect(Collectors.toList());
					AddPolicyServiceUtil.newRuntimeRules(policyDy, ruleList, runtimeRuleCol, kbaseKeySp[0], kbaseKeySp[1],
							needValidRuntimeRules);
				} else if (HRStringUtils.equals(policyDy.getString("enable"), "0")) {
					policyDy.getDynamicObjectCollection("entryrulelist")
							.forEach(ruleDy -> ruleDy.set("ruleenable", false));
				}
			}

			// 预编译规则
			CommonPolicyServiceUtil.preCompileRules(needValidRuntimeRules);

			// 保存所有单据、运行时规则
			HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
			policyHelper.save(policyCol);
			// The runtime save is skipped when no policy qualified. The policies themselves are
			// saved regardless.
			if (runtimeRuleCol.size() > 0) {
				HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
				runtimeRuleHelper.save(runtimeRuleCol);
			}
			// The cache is refreshed once, for the scene number shared by the batch.
			RuleEngineCacheService.updatePolicyCache(kbaseKeySp[1]);
			CommonPolicyServiceUtil.handleTargetRefForBatch(policyCol);
			resultObj.put("resultCode", 200);
		} catch (Exception ex) {
			LOGGER.error("rule_transfer_exception: ", ex);
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", "rule transfer exception: " + ex.getMessage());
			txHandle.markRollback();
			return resultObj;
		} finally {
			txHandle.close();
		}
		// 新建规则广播给引擎
		MessageUtil.updateRules(kbaseKey, SerializationUtils.toJsonString(getBroadcastBatchRuleIds(policyCol)));
		return resultObj;
	}

	/**
	 * Gathers the id of every rule entry of every policy, including entries whose ruleenable is
	 * false. Ids shared across policies collapse. Example: policies with rules {1,2} and {2,3}
	 * give {1,2,3}. A policy with no entries adds nothing.
	 */
	private Set<Long> getBroadcastBatchRuleIds(DynamicObjectCollection policyCol) {
		Set<Long> result = Sets.newHashSetWithExpectedSize(16);
		policyCol.forEach(policy -> {
			DynamicObjectCollection rules = policy.getDynamicObjectCollection("entryrulelist");
			if (rules.size() > 0) {
				result.addAll(rules.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
			}
		});
		return result;
	}

	/**
	 * Loads the stored policy by the Long under "id" and lets fillPolicy apply the request.
	 * fillPolicy also fills the add and delete id sets, and a code other than 200 is returned with
	 * errorMsg. A switch from enabled to disabled then replaces those sets, so every rule's
	 * runtime is deleted and none is added. Otherwise, when regeneration is needed, the add set
	 * becomes all enabled rule ids. savePolicyForModify does the save and the broadcast.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> modifyPolicy(Map<String, Object> policyMap) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		StringBuilder errorMsg = new StringBuilder();

		// The id must be a Long. Any other numeric type makes this cast throw a
		// ClassCastException.
		Long policyId = (Long) policyMap.get("id");
		if (policyId == null) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", "policy's id is null.");
			return resultObj;
		}
		// 查询该策略
		PolicyServiceHelper policyHelper = new PolicyServiceHelper();
		DynamicObject originPolicy = policyHelper.loadOnePolicy(policyId);
		if (originPolicy == null) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", "policy does not exist!");
			return resultObj;
		}
		Set<Long> addRuntimeIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> delRuntimeIds = Sets.newHashSetWithExpectedSize(16);
		// Computed from the loaded entity before fillPolicy runs, so it compares the stored enable
		// with the requested one. The requested value must be the String "0".
		boolean fromEnableToDisable = "1".equals(originPolicy.getString("enable"))
				&& "0".equals(policyMap.get("enable"));
		// 检查是否需要生成运行时规则
		boolean needGenRuntimeRules = ModifyPolicyServiceUtil.needGenRuntimeRules(originPolicy, policyMap);

		int responseCode = ModifyPolicyServiceUtil.fillPolicy(originPolicy, policyMap, delRuntimeIds, addRuntimeIds,
				fromEnableToDisable, errorMsg);
		List<DynamicObject> ruleCol = originPolicy.getDynamicObjectCollection("entryrulelist");
		// Read after fillPolicy, so these ids reflect the policy's entries as filled by the
		// request.
		Set<Long> ruleIdList = ruleCol.stream().map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toSet());
		if (responseCode != 200) {
			resultObj.put("resultCode", responseCode);
			resultObj.put("errorMsg", errorMsg);
			return resultObj;
		}

		// 若策略从启用修改为禁用则所有规则运行时删除
		if (fromEnableToDisable) {
			addRuntimeIds.clear();
			// Every rule id is deleted, enabled or not, and each entry's flag is cleared before
			// save.
			delRuntimeIds.addAll(ruleIdList);
			originPolicy.getDynamicObjectCollection("entryrulelist").forEach(ruleDy -> ruleDy.set("ruleenable", false));
		} else if (needGenRuntimeRules) {
			// 需要重新生成运行时规则
			addRuntimeIds.clear();
			// Example: rules 1 (enabled), 2 (disabled) and 3 (enabled) give the add set {1,3},
			// replacing whatever fillPolicy put there.
			addRuntimeIds.addAll(ruleCol.stream().filter(ruleDy -> ruleDy.getBoolean("ruleenable"))
					.map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toSet()));
		}
		return savePolicyForModify(ruleIdList, addRuntimeIds, delRuntimeIds, originPolicy);
	}

	/**
	 * Each entry must carry a Long id, otherwise 500 is returned before anything loads. Each
	 * loaded policy is paired with its request by id, and its add set is prefilled when
	 * regeneration is needed before fillPolicy sees it. Delete ids from all policies build up in
	 * one shared set. The first non-200 fillPolicy code ends the loop and is returned. Saving
	 * happens only after the loop, so policies filled earlier are not persisted.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> batchModifyPolicy(List<Map<String, Object>> policyMapList) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		StringBuilder errorMsg = new StringBuilder();

		// 收集策略的id
		List<Long> policyIds = Lists.newArrayListWithExpectedSize(policyMapList.size());
		for (Map<String, Object> policyMap : policyMapList) {
			Long policyId = (Long) policyMap.get("id");
			if (policyId == null) {
				resultObj.put("resultCode", 500);
				resultObj.put("errorMsg", "policy id is null!");
				return resultObj;
			}
			policyIds.add(policyId);
		}

		Set<Long> delRuntimeIds = Sets.newHashSetWithExpectedSize(16);
		Map<Long, Set<Long>> addRuntimeIdMap = Maps.newHashMapWithExpectedSize(16);

		// 查询该策略
		PolicyServiceHelper policyHelper = new PolicyServiceHelper();
		DynamicObject[] originPolicyCol = policyHelper.loadPolicy(policyIds);
		// Only a fully empty load is rejected. When some ids are not found, only the found
		// policies are processed.
		if (originPolicyCol.length < 1) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", "policy does not exist!");
			return resultObj;
		}
		Map<Long, Map<String, Object>> currentPolicyMap = policyMapList.stream()
				.collect(Collectors.toMap(policy -> (Long) policy.get("id"), Function.identity(), (first, second) -> second));
		for (DynamicObject originPolicy : originPolicyCol) {
			boolean notRuntimeAdd = false;
			Long policyId = originPolicy.getLong("id");
			Map<String, Object> policyMap = currentPolicyMap.get(policyId);
			List<DynamicObject> ruleCol = originPolicy.getDynamicObjectCollection("entryrulelist");
			List<Long> ruleIdList = ruleCol.stream().map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toList());
			// An enabled-to-disabled switch queues all of the policy's rule ids, enabled or not,
			// for deletion.
			if ("1".equals(originPolicy.getString("enable")) && "0".equals(policyMap.get("enable"))) {
				// 启用 -> 禁用的策略，运行时规则都要删 此次不添加
				notRuntimeAdd = true;
				delRuntimeIds.addAll(ruleIdList);
			}

			Set<Long> addRuntimeIds = Sets.newHashSetWithExpectedSize(16);
			boolean needGenRuntimeRules = ModifyPolicyServiceUtil.needGenRuntimeRules(originPolicy, policyMap);
			if (needGenRuntimeRules) {
				addRuntimeIds.addAll(ruleCol.stream().filter(ruleDy -> ruleDy.getBoolean("ruleenable"))
						.map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toSet()));
			}

			// notRuntimeAdd takes the same argument position that modifyPolicy fills with
			// fromEnableToDisable.
			int resultCode = ModifyPolicyServiceUtil.fillPolicy(originPolicy, policyMap, delRuntimeIds, addRuntimeIds, notRuntimeAdd, errorMsg);
			if (resultCode != 200) {
				resultObj.put("resultCode", resultCode);
				resultObj.put("errorMsg", errorMsg);
				return resultObj;
			}
			// Keyed by policy id, so savePolicyColForModify can give each policy its own add set.
			addRuntimeIdMap.put(policyId, addRuntimeIds);
		}

		return savePolicyColForModify(originPolicyCol, addRuntimeIdMap, delRuntimeIds);
	}

	/**
	 * Rejects a null or empty map, then lets BrmService.checkStatus accept or reject the "status"
	 * value before delegating to addPolicy. The value must be a String, or the cast throws.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> addPolicyWithStatus(Map<String, Object> policyMap) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		if (policyMap == null || policyMap.isEmpty()) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，请求参数为空。",
                    BRM_POLICY_SERVICE_1,
                    HRMP_BRM_MSERVICE));
			return resultObj;
		}
		String status = (String) policyMap.get("status");
		if (BrmService.checkStatus(status)) {
			return addPolicy(policyMap);
		} else {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，审核状态为必填项且值必须正确。",
                    BRM_POLICY_SERVICE_2,
                    HRMP_BRM_MSERVICE));
			return resultObj;
		}
	}

	/**
	 * Every entry is checked before any work starts. One null, empty or invalid-status entry
	 * rejects the whole batch with the matching message, and only a fully valid list reaches
	 * batchAddPolicy.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> batchAddPolicyWithStatus(List<Map<String, Object>> policyMapList) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		if (policyMapList == null || policyMapList.isEmpty()) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，请求参数为空。",
                    BRM_POLICY_SERVICE_1,
                    HRMP_BRM_MSERVICE));
			return resultObj;
		}
		for (Map<String, Object> policyMap : policyMapList) {
			if (policyMap == null || policyMap.isEmpty()) {
				resultObj.put("resultCode", 500);
				resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，请求参数为空。",
                        BRM_POLICY_SERVICE_1,
                        HRMP_BRM_MSERVICE));
				return resultObj;
			}
			String status = (String) policyMap.get("status");
			if (!BrmService.checkStatus(status)) {
				resultObj.put("resultCode", 500);
				resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，审核状态为必填项且值必须正确。",
                        BRM_POLICY_SERVICE_2,
                        HRMP_BRM_MSERVICE));
				return resultObj;
			}
		}
		return batchAddPolicy(policyMapList);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> modifyPolicyWithStatus(Map<String, Object> policyMap) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		if (policyMap == null || policyMap.isEmpty()) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，请求参数为空。",
                    BRM_POLICY_SERVICE_1,
                    HRMP_BRM_MSERVICE));
			return resultObj;
		}
		String status = (String) policyMap.get("status");
		if (BrmService.checkStatus(status)) {
			return modifyPolicy(policyMap);
		} else {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，审核状态为必填项且值必须正确。",
                    BRM_POLICY_SERVICE_2,
                    HRMP_BRM_MSERVICE));
			return resultObj;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> batchModifyPolicyWithStatus(List<Map<String, Object>> policyMapList) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		if (policyMapList == null || policyMapList.isEmpty()) {
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，请求参数为空。",
                    BRM_POLICY_SERVICE_1,
                    HRMP_BRM_MSERVICE));
			return resultObj;
		}
		for (Map<String, Object> policyMap : policyMapList) {
			if (policyMap == null || policyMap.isEmpty()) {
				resultObj.put("resultCode", 500);
				resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，请求参数为空。",
                        BRM_POLICY_SERVICE_1,
                        HRMP_BRM_MSERVICE));
				return resultObj;
			}
			String status = (String) policyMap.get("status");
			if (!BrmService.checkStatus(status)) {
				resultObj.put("resultCode", 500);
				resultObj.put("errorMsg", ResManager.loadKDString("策略参数错误，审核状态为必填项且值必须正确。",
                        BRM_POLICY_SERVICE_2,
                        HRMP_BRM_MSERVICE));
				return resultObj;
			}
		}
		return batchModifyPolicy(policyMapList);
	}

	/**
	 * Returns 0 for a null or empty list or when no policy is found, and -1 when the transaction
	 * fails. Otherwise it returns the size of the requested list. One new transaction deletes the
	 * runtime rules of all entries, the policies, their design rule lists and their target
	 * references. It then refreshes the policy cache once per distinct scene and the target
	 * reference cache once per policy.
	 */
	@Override
	public int deletePolicy(List<Long> policyIds) {
		if (policyIds == null || policyIds.isEmpty()) {
			return 0;
		}
		PolicyServiceHelper policyHelper = new PolicyServiceHelper();
		DynamicObject[] policyCol = policyHelper.loadPolicy(policyIds);
		if (policyCol.length < 1) {
			return 0;
		}
		// 找到所有规则的Ids
		List<Long> ruleIds = Arrays.stream(policyCol).map(policy -> policy.getDynamicObjectCollection("entryrulelist"))
				.flatMap(Collection::stream).map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toList());
		// The removal broadcast key comes from the first loaded policy's app and scene numbers
		// only.
		String app = policyCol[0].getString("bizappid.number");
		String sceneNum = policyCol[0].getString("scene.number");
		TXHandle txHandle = TX.requiresNew();
		try {
			// 删除运行时规则
			policyHelper.deleteRuntimeRules(ruleIds);
			// 删除策略
			HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
			helper.deleteByFilter(new QFilter[] { new QFilter("id", "in", policyIds) });
			policyHelper.deleteDesignRuleList(policyIds);
			policyHelper.deleteAllTargetRefByPolicyId(policyIds);
			Arrays.stream(policyCol).map(policy -> policy.getDynamicObject("scene").getString("number")).distinct()
					.forEach(RuleEngineCacheService::updatePolicyCache);
			// 更新所有的索引缓存信息
			Arrays.stream(policyCol).map(policy -> policy.getLong("id"))
					.forEach(RuleEngineCacheService::updateTargetRefCache);
		} catch (Exception ex) {
			// The exception is not logged here, so -1 is the only sign of the failure.
			txHandle.markRollback();
			return -1;
		} finally {
			txHandle.close();
		}

		Map<String, List<Long>> delIdMap = Maps.newHashMapWithExpectedSize(16);
		delIdMap.put(app + "_" + sceneNum, ruleIds);
		MessageUtil.removeRules(SerializationUtils.toJsonString(delIdMap));
		// Counts the requested ids, not the loaded ones. Example: ids [5,6,7] where 7 is not found
		// still return 3.
		return policyIds.size();
	}

	/**
	 * Existing runtime rules for all of the policy's rule ids are queried before the transaction
	 * and passed to modifyRuntimeRules, which fills runtimeRuleCol for the ids in addRuntimeIds.
	 * In the transaction, runtime rows are deleted by design rule id before new ones are saved.
	 * The policy is then saved, its target references handled and the scene cache refreshed. The
	 * result carries policyId and policyNumber even when the save fails.
	 */
	private Map<String, Object> savePolicyForModify(Set<Long> ruleIdList, Set<Long> addRuntimeIds, Set<Long> delRuntimeIds,
			DynamicObject originPolicy) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		resultObj.put("policyId", originPolicy.getLong("id"));
		resultObj.put("policyNumber", originPolicy.getString("number"));
		HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
		DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
		Map<Long, DynamicObject> ruleRunTimeMap = RuleServiceHelper.queryRuntimeRule(ruleIdList);
		String app = originPolicy.getString("bizappid.number");
		String sceneNum = originPolicy.getString("scene.number");
		TXHandle txHandle = TX.requiresNew();
		try {
			// 生成/更新运行时规则
			ModifyPolicyServiceUtil.modifyRuntimeRules(originPolicy, runtimeRuleCol, ruleRunTimeMap, addRuntimeIds, app, sceneNum);
			// 删除运行时规则
			HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
			// The delete is skipped when there is nothing to delete, and the runtime save below is
			// skipped when nothing was built.
			if (delRuntimeIds.size() > 0) {
				runtimeRuleHelper.deleteByFilter(new QFilter[] { new QFilter("ruledesignid", "in", delRuntimeIds) });
			}
			// 保存
			if (runtimeRuleCol.size() > 0) {
				runtimeRuleHelper.save(runtimeRuleCol);
			}
			helper.saveOne(originPolicy);
			CommonPolicyServiceUtil.handleTargetRef(originPolicy);
			ModifyPolicyServiceUtil.queryAndSetBuNum(originPolicy);
			// 更新策略缓存
			RuleEngineCacheService.updatePolicyCache(sceneNum);
			resultObj.put("resultCode", 200);
		} catch (Exception ex) {
			LOGGER.error("modify_policy_save_error: ", ex);
			txHandle.markRollback();
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", "modify policy save error");
			return resultObj;
		} finally {
			txHandle.close();
		}
		// Updates are broadcast only when there are adds. The removal message below is sent
		// after every successful save, even with an empty id set.
		if (addRuntimeIds.size() > 0) {
			MessageUtil.updateRules(
					RuleNamesTool.getSimpleKey(originPolicy.getDynamicObject("bizappid").getString("number"),
					originPolicy.getDynamicObject("scene").getString("number")),
					SerializationUtils.toJsonString(addRuntimeIds));
		}
		Map<String, Set<Long>> delIdMap = Maps.newHashMapWithExpectedSize(16);
		// The delete message uses the same app_scene form as deletePolicy and carries the delete
		// set, even when it is empty.
		delIdMap.put(app + "_" + sceneNum, delRuntimeIds);
		MessageUtil.removeRules(SerializationUtils.toJsonString(delIdMap));
		return resultObj;
	}

	/**
	 * Batch counterpart of savePolicyForModify. All policies use the first policy's app and scene
	 * numbers. One query loads existing runtime rules for every rule id, one delete covers the
	 * shared delete set, and one save writes all runtime rows and all policies. The update
	 * broadcast is sent when any add id exists, and the removal broadcast only when the delete set
	 * is non-empty. The result lists the id and number of each policy under "policyResults".
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> savePolicyColForModify(DynamicObject[] originPolicyCol, Map<Long, Set<Long>> addRuntimeIdMap, Set<Long> delRuntimeIds) {
		Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
		String appNum = originPolicyCol[0].getString("bizappid.number");
		String sceneNum = originPolicyCol[0].getString("scene.number");
		DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
		
		// 获取原有规则
		Set<Long> allRuleIds = Arrays.stream(originPolicyCol)
				.map(policyDy -> policyDy.getDynamicObjectCollection("entryrulelist"))
				.flatMap(e -> e.stream()).map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toSet());
		Map<Long, DynamicObject> ruleRuntimeMap = RuleServiceHelper.queryRuntimeRule(allRuleIds);
		// Starts as an immutable empty list. The flattened add ids replace it inside the
		// transaction, and an exception returns before the broadcast reads it.
		List<Long> addRuntimeIds = Collections.emptyList();
		TXHandle txHandle = TX.requiresNew();
		try {
			for (DynamicObject originPolicy : originPolicyCol) {
				Long policyId = originPolicy.getLong("id");
				// 生成/更新运行时规则
				ModifyPolicyServiceUtil.modifyRuntimeRules(originPolicy, runtimeRuleCol, ruleRuntimeMap,
						addRuntimeIdMap.get(policyId), appNum, sceneNum);
			}
			HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
			// 根据设计规则id删除运行时规则
			runtimeRuleHelper.deleteByFilter(new QFilter[] { new QFilter("ruledesignid", "in", delRuntimeIds) });
			runtimeRuleHelper.save(runtimeRuleCol);
			// Example: {10: {1,2}, 11: {3}} flattens to a list holding 1, 2 and 3. The order
			// follows map iteration, and an id present in two sets appears twice.
			addRuntimeIds = addRuntimeIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
			// 保存原单据
			HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
			helper.save(originPolicyCol);
			CommonPolicyServiceUtil.handleTargetRefForBatch(Arrays.stream(originPolicyCol).collect(Collectors.toList()));
			ModifyPolicyServiceUtil.queryAndSetBuNumBatch(originPolicyCol);
			// 更新策略缓存
			RuleEngineCacheService.updatePolicyCache(sceneNum);
			resultObj.put("resultCode", 200);
		} catch (Exception ex) {
			LOGGER.error("modify_policy_save_error: ", ex);
			txHandle.markRollback();
			resultObj.put("resultCode", 500);
			resultObj.put("errorMsg", "modify policy save error");
			return resultObj;
		} finally {
			txHandle.close();
		}
		if (!addRuntimeIds.isEmpty()) {
			MessageUtil.updateRules(RuleNamesTool.getSimpleKey(
					originPolicyCol[0].getDynamicObject("bizappid").getString("number"),
					originPolicyCol[0].getDynamicObject("scene").getString("number")),
					SerializationUtils.toJsonString(addRuntimeIds));
		}
		if (!delRuntimeIds.isEmpty()) {
			Map<String, Set<Long>> delIdMap = Maps.newHashMapWithExpectedSize(16);
			delIdMap.put(appNum + "_" + sceneNum, delRuntimeIds);
			MessageUtil.removeRules(SerializationUtils.toJsonString(delIdMap));
		}
		List<Map<String, Object>> policyResults = Lists.newArrayListWithExpectedSize(16);
		// One entry per policy, in the order the policies were loaded, each holding policyId and
		// policyNumber.
		Arrays.stream(originPolicyCol).forEach(originPolicy -> {
			Map<String, Object> policyMap = Maps.newHashMapWithExpectedSize(16);
			policyMap.put("policyId", originPolicy.getLong("id"));
			policyMap.put("policyNumber", originPolicy.getString("number"));
			policyResults.add(policyMap);
		});
		resultObj.put("policyResults", policyResults);
		return resultObj;
	}
}

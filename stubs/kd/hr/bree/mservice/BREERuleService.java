// Stand-in for the platform's rule engine service "bree": keeps the runtime rules it was told of and evaluates them with JEXL.
package kd.hr.bree.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BREERuleService {

    private static final JexlEngine JEXL = new JexlBuilder().create();
    /** Per rule key, the runtime rules it was told of, by design id. */
    private static final Map<String, Map<Long, DynamicObject>> RULES = new HashMap<>();
    /** Per scene number, the ids of its enabled policies. */
    private static final Map<String, Set<Long>> POLICIES = new HashMap<>();
    private static final Map<Long, DynamicObject> TARGETS = new HashMap<>();
    private static final Map<Long, DynamicObject[]> TARGET_REFS = new HashMap<>();

    /** Loads the runtime rules whose design id or id is among the ids. */
    public void updateRules(String ruleKey, String ruleIdsJson) {
        List<Long> ids = SerializationUtils.fromJsonString(ruleIdsJson, List.class);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_ruleruntime");
        Map<Long, DynamicObject> rules = RULES.computeIfAbsent(ruleKey, key -> new LinkedHashMap<>());
        Stream.of("ruledesignid", "id").flatMap(field -> Arrays.stream(helper.query("", new QFilter[]{new QFilter(field, "in", ids)})))
                .forEach(rule -> rules.put(rule.getLong("ruledesignid"), rule));
    }

    /** Takes {rule key: [design ids]}. */
    public void removeRules(String designIdsJson) {
        Map<String, List<Long>> idsByKey = SerializationUtils.fromJsonString(designIdsJson, Map.class);
        idsByKey.forEach((key, ids) -> RULES.getOrDefault(key, new HashMap<>()).keySet().removeAll(ids));
    }

    public void removeTargets(String targetId) {
        RULES.values().forEach(rules -> rules.remove(Long.valueOf(targetId)));
    }

    /** Forgets the scene's policies; the next call remembers those that are enabled then. */
    public void updatePolicyCache(String sceneNumber) {
        POLICIES.remove(sceneNumber);
    }

    private static Set<Long> loadEnabledPolicies(String sceneNumber) {
        DynamicObject[] policies = new HRBaseServiceHelper("brm_policy_edit").query("id",
                new QFilter[]{new QFilter("scene.number", "=", sceneNumber), new QFilter("enable", "=", "1")});
        return Arrays.stream(policies).map(policy -> policy.getLong("id")).collect(Collectors.toSet());
    }

    public void updateTargetCache(Long targetId) {
        TARGETS.put(targetId, new HRBaseServiceHelper("brm_target").loadSingle(targetId));
    }

    public void updateTargetRefCache(Long policyId) {
        TARGET_REFS.put(policyId, new HRBaseServiceHelper("brm_targetref").query("target",
                new QFilter[]{new QFilter("policy", "=", policyId)}));
    }

    /** Target rules first, each result a variable named by the target number; then the rules of enabled policies. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngine(Map<String, Object> request) {
        Map<String, Object> resp = new HashMap<>();
        String sceneNumber = (String) request.get("sceneNumber");
        String ruleKey = request.get("bizAppNumber") + "_" + sceneNumber;
        if (new HRBaseServiceHelper("brm_kbase").query("id", new QFilter[]{new QFilter("number", "=", ruleKey)}).length == 0) {
            resp.put("success", false);
            resp.put("message", "no kbase for rule key " + ruleKey);
            return resp;
        }
        JexlContext context = new MapContext(new HashMap<>((Map<String, Object>) request.getOrDefault("input", Map.of())));
        Map<String, Object> results = new LinkedHashMap<>();
        List<String> hitRules = new ArrayList<>();
        try {
            for (DynamicObject rule : RULES.getOrDefault(ruleKey, Map.of()).values()) {
                if ("target".equals(rule.getString("ruletype"))) {
                    context.set(rule.getString("number"), evaluate(rule.getString("condition"), context));
                }
            }
            Set<Long> policyIds = POLICIES.computeIfAbsent(sceneNumber, BREERuleService::loadEnabledPolicies);
            for (DynamicObject rule : RULES.getOrDefault(ruleKey, Map.of()).values()) {
                if ("policy".equals(rule.getString("ruletype")) && policyIds.contains(rule.getLong("policy"))
                        && Boolean.TRUE.equals(evaluate(rule.getString("condition"), context))) {
                    Objects.requireNonNullElse((Map<String, String>) rule.get("results"), Map.<String, String>of())
                            .forEach((param, expression) -> results.put(param, evaluate(expression, context)));
                    hitRules.add(rule.getString("number"));
                }
            }
        } catch (JexlException e) {
            resp.put("success", false);
            resp.put("message", e.getMessage());
            return resp;
        }
        resp.put("success", true);
        resp.put("results", results);
        resp.put("hitRules", hitRules);
        return resp;
    }

    public List<Map<String, Object>> batchCallRuleEngine(List<Map<String, Object>> requests) {
        return requests.stream().map(this::callRuleEngine).collect(Collectors.toList());
    }

    /** Each input becomes the base request with that input. */
    public List<Map<String, Object>> batchCallRuleEngine(Map<String, Object> baseRequest, List<Map<String, Object>> inputs) {
        return batchCallRuleEngine(inputs.stream().map(input -> {
            Map<String, Object> request = new HashMap<>(baseRequest);
            request.put("input", input);
            return request;
        }).collect(Collectors.toList()));
    }

    public List<Map<String, Object>> batchCallRuleEngineDif(List<Map<String, Object>> requests) {
        return batchCallRuleEngine(requests);
    }

    private static Object evaluate(String expression, JexlContext context) {
        return JEXL.createExpression(expression).evaluate(context);
    }
}

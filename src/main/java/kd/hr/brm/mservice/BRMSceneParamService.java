/*
 * Answers queries about a rule scene's parameters: output parameters come from ParamsUtil and are
 * filtered here, while input parameters are handed to a SceneParamService instance held by each
 * service object.
 */
package kd.hr.brm.mservice;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.hr.brm.business.service.SceneParamService;
import kd.hr.brm.mservice.api.IBRMSceneParamService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则相关场景参数、执行结果查询服务
 */
public class BRMSceneParamService implements IBRMSceneParamService {

    SceneParamService service = new SceneParamService();

    /**
     * 获取场景中人员类别的输出参数列表（按编码去重）
     *
     * @param sceneId  场景ID
     * @param policyId 方案ID
     */
    @Override
    public List<Map<String, String>> getPolicyResultParams(Long sceneId, Long policyId) {
        // Keyed by parameter number, so putIfAbsent keeps only the first person-category entry for
        // each number; because this is a HashMap, the returned list does not keep the source
        // order.
        Map<String, Map<String, String>> returnMap = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, String>> outputParamData = ParamsUtil.getOutputParamData(sceneId);
        if (outputParamData.size() == 0) {
            return new ArrayList<>(returnMap.values());
        }
        for (Map<String, String> outputParam : outputParamData) {
            // Example: outputs A(person), A(person), B(other) give a single entry, the first A.
            if (HRStringUtils.equals("person", outputParam.get("category"))) {
                returnMap.putIfAbsent(outputParam.get("number"), outputParam);
            }
        }
        return new ArrayList<>(returnMap.values());
    }

    /**
     * 获取场景的输入参数列表
     *
     * @param sceneId 场景ID
     */
    @Override
    public List<Map<String, Object>> getSceneInputParams(Long sceneId) {
        return service.getSceneInputParams(sceneId);
    }
}

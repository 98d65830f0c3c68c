/*
 * Declares lookups of a scene's input parameter rows and of the result parameters a policy of that
 * scene may set.
 */
package kd.hr.brm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 规则相关场景参数、执行结果查询服务
 */
public interface IBRMSceneParamService {

    List<Map<String, String>> getPolicyResultParams(Long sceneId, Long policyId);

    List<Map<String, Object>> getSceneInputParams(Long sceneId);
}

/*
 * Declares adding, modifying and deleting scenes through maps; each call answers a result map with
 * a resultCode and, on refusal, an errorMsg.
 */
package kd.hr.brm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 场景服务
 */
public interface IBRMSceneService {

    Map<String, Object> addScene(Map<String, Object> sceneMap);

    Map<String, Object> modifyScene(Map<String, Object> sceneMap);

    Map<String, Object> deleteScene(List<Long> sceneIds);
}

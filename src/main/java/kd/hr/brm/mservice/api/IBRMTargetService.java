/*
 * Declares adding, modifying and deleting the targets of a scene through maps; each call answers a
 * result map carrying a resultCode.
 */
package kd.hr.brm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 指标服务
 */
public interface IBRMTargetService {

    Map<String, Object> addTarget(Map<String, Object> targetMap);

    Map<String, Object> modifyTarget(Map<String, Object> targetMap);

    Map<String, Object> deleteTarget(List<Long> targetIds);
}

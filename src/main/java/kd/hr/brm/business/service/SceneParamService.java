/*
 * Reads a scene's input-parameter rows as maps keyed by the SceneInputParams keys.
 */
package kd.hr.brm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.business.model.SceneInputParams;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 场景参数查询
 */
public class SceneParamService {

    public List<Map<String, Object>> getSceneInputParams(Long sceneId) {
        DynamicObject sceneDy = new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
        // An unknown scene id yields an empty mutable list rather than null.
        if (sceneDy == null) {
            return new ArrayList<>();
        }
        SceneInputParams paramKeys = new SceneInputParams();
        return sceneDy.getDynamicObjectCollection(paramKeys.entryName).stream().map(paramDy -> {
            Map<String, Object> paramMap = new HashMap<>();
            // Each row becomes a new map with one entry per key: number, name and datatype.
            paramKeys.keys.forEach(key -> paramMap.put(key, paramDy.get(key)));
            return paramMap;
        }).collect(Collectors.toList());
    }
}

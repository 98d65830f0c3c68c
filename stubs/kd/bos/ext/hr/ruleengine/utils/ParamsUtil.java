// Stand-in for the platform's rule-engine parameter reader: a scene's output params, values as strings.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ParamsUtil {

    public static List<Map<String, String>> getOutputParamData(Long sceneId) {
        DynamicObject sceneDy = new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
        if (sceneDy == null) {
            return new ArrayList<>();
        }
        return sceneDy.getDynamicObjectCollection("outputparams").stream()
                .map(row -> Stream.of("number", "name", "datatype", "category").filter(key -> row.get(key) != null)
                        .collect(Collectors.toMap(key -> key, row::getString)))
                .collect(Collectors.toList());
    }
}

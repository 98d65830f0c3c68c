/*
 * Saves, queries and deletes scenes through one brm_scene helper held per instance.
 */
package kd.hr.brm.business.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 场景的保存、查询、删除
 */
public class SceneServiceHelper {

    private final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    public void saveScene(DynamicObject sceneDy) {
        sceneHelper.saveOne(sceneDy);
    }

    public DynamicObject[] loadScenes(List<Long> sceneIds) {
        // Selects only id, number and enable; ids with no scene are absent from the result.
        return sceneHelper.query("id, number, enable", new QFilter[]{new QFilter("id", "in", sceneIds)});
    }

    public void deleteScenes(List<Long> sceneIds) {
        sceneHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", sceneIds)});
    }
}

/*
 * Makes sure each scene has a brm_kbase record numbered with its rule key, e.g. app "hr" and scene
 * "leave" give "hr_leave".
 */
package kd.hr.brm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 场景的知识库（kbase），规则键为应用编码_场景编码
 */
public class KbaseAddUtil {

    /**
     * 若场景的kbase不存在则新建
     */
    public static void addKbase(DynamicObject sceneDy) {
        String ruleKey = RuleNamesTool.getSimpleKey(sceneDy.getString("bizappid.number"), sceneDy.getString("number"));
        HRBaseServiceHelper kbaseHelper = new HRBaseServiceHelper("brm_kbase");
        // Creates a record only when none has that number, so repeated calls add nothing.
        if (kbaseHelper.query("id", new QFilter[]{new QFilter("number", "=", ruleKey)}).length == 0) {
            DynamicObject kbaseDy = kbaseHelper.generateEmptyDynamicObject();
            kbaseDy.set("number", ruleKey);
            kbaseHelper.saveOne(kbaseDy);
        }
    }

    public static void addKbaseBatch(DynamicObject[] sceneDys) {
        // Scenes are handled one at a time, so a repeated scene finds the record saved for its
        // first occurrence.
        for (DynamicObject sceneDy : sceneDys) {
            addKbase(sceneDy);
        }
    }
}

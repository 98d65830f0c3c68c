/*
 * Same shape for the "outputparams" entry, adding category to the copied keys.
 */
package kd.hr.brm.business.model;

/**
 * 场景输出参数：分录名及从请求行复制的字段
 */
public class SceneOutputParams extends SceneInputParams {

    public SceneOutputParams() {
        super("outputparams", "number", "name", "datatype", "category");
    }
}

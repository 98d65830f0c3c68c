/*
 * Holds the entry name and field keys used to copy scene input-parameter rows to and from request
 * maps; the default is "inputparams" with number, name and datatype.
 */
package kd.hr.brm.business.model;

import java.util.List;

/**
 * 场景输入参数：分录名及从请求行复制的字段
 */
public class SceneInputParams {

    public final String entryName;
    public final List<String> keys;

    public SceneInputParams() {
        this("inputparams", "number", "name", "datatype");
    }

    protected SceneInputParams(String entryName, String... keys) {
        this.entryName = entryName;
        // List.of gives an unmodifiable list and throws on a null key.
        this.keys = List.of(keys);
    }
}

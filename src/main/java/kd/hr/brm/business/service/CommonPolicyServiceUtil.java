package kd.hr.brm.business.service;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 策略与指标共用的规则处理
 */
public class CommonPolicyServiceUtil {

    private static final JexlEngine JEXL = new JexlBuilder().create();

    /**
     * 预编译运行时规则的条件与结果，无法解析时抛出异常
     */
    @SuppressWarnings("unchecked")
    public static void preCompileRules(Map<String, DynamicObjectCollection> needValidRuntimeRules) {
        needValidRuntimeRules.values().stream().flatMap(Collection::stream).forEach(ruleDy -> {
            JEXL.createExpression(ruleDy.getString("condition"));
            Objects.requireNonNullElse((Map<String, String>) ruleDy.get("results"), Map.<String, String>of())
                    .values().forEach(JEXL::createExpression);
        });
    }
}

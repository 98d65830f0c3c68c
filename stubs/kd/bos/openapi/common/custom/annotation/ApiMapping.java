// Stand-in for the platform's OpenAPI annotation @ApiMapping.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiMapping {
    String value();
}

// Stand-in for the platform's string helpers.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean equals(String one, String other) {
        return Objects.equals(one, other);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}

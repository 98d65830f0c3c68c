// Stand-in for the platform's OpenAPI result.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    public final boolean status;
    public final T data;

    private CustomApiResult(boolean status, T data) {
        this.status = status;
        this.data = data;
    }

    public static <T> CustomApiResult<T> success(T data) {
        return new CustomApiResult<>(true, data);
    }
}

// Stand-in for the platform's JSON serialization, over Jackson.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.lang.reflect.Type;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJsonString(String json, Type type) {
        try {
            JavaType javaType = MAPPER.constructType(type);
            return MAPPER.readValue(json, javaType);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}

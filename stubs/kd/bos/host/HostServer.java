// Stand-in for the host platform: serves the OpenAPI controllers and the micro-services over the JDK's HttpServer.
package kd.bos.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.hr.brm.mservice.openapi.RuleExeApiController;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class HostServer {

    private static final List<Class<?>> CONTROLLERS = List.of(RuleExeApiController.class);

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 8080);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/openapi/", exchange -> answer(exchange, HostServer::callApi));
        server.createContext("/mservice/", exchange -> answer(exchange, HostServer::callService));
        server.start();
        System.out.println("brm host listening on port " + port);
    }

    /** The controller method whose @ApiMapping and @ApiPostMapping make the path takes the body as its argument. */
    private static Object callApi(String path, String body) throws ReflectiveOperationException {
        for (Class<?> type : CONTROLLERS) {
            for (Method method : type.getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null && path.equals(type.getAnnotation(ApiMapping.class).value() + mapping.value())) {
                    Object arg = SerializationUtils.fromJsonString(body, method.getGenericParameterTypes()[0]);
                    return method.invoke(type.getDeclaredConstructor().newInstance(), arg);
                }
            }
        }
        throw new KDException("no api at " + path);
    }

    /** /mservice/{app}/{service}/{method} with a JSON array of arguments. */
    private static Object callService(String path, String body) {
        String[] parts = path.split("/");
        List<Object> args = SerializationUtils.fromJsonString(body, List.class);
        return HRMServiceHelper.invokeHRMPService(parts[2], parts[3], parts[4], args.toArray());
    }

    private static void answer(HttpExchange exchange, Call call) throws IOException {
        int code = 200;
        String text;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            text = SerializationUtils.toJsonString(call.apply(exchange.getRequestURI().getPath(), body));
        } catch (Exception e) {
            code = 500;
            text = String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private interface Call {
        Object apply(String path, String body) throws Exception;
    }
}

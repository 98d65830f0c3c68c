// Stand-in for the platform's micro-service call: calls kd.hr.<app>.mservice.<service without "I"> in process.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.exception.KDException;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> type = Class.forName("kd.hr." + appId + ".mservice." + serviceName.substring(1));
            Method method = Arrays.stream(type.getMethods())
                    .filter(one -> one.getName().equals(methodName) && one.getParameterCount() == args.length)
                    .findFirst().orElseThrow(() -> new KDException("no method " + serviceName + "." + methodName));
            return method.invoke(type.getDeclaredConstructor().newInstance(), args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }
}

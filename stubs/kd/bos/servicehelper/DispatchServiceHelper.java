// Stand-in for the platform's micro-service dispatch: calls the service in this process, through the app's own ServiceFactory.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = getService(cloudId, appId, serviceName);
        return invoke(service, findMethod(service.getClass(), methodName, params.length), params);
    }

    /** The service registered under the name in the app's factory (kd.[cloud].[app].servicehelper.ServiceFactory). */
    public static Object getService(String cloudId, String appId, String serviceName) {
        String factory = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
        try {
            return invoke(null, Class.forName(factory).getMethod("getService", String.class), new Object[]{serviceName});
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new IllegalStateException("app " + cloudId + "." + appId + " is not deployed on this host", e);
        }
    }

    /** The public method of that name taking that many arguments. */
    public static Method findMethod(Class<?> type, String name, int argCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + argCount + " arguments on " + type.getName());
    }

    public static Object invoke(Object target, Method method, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the platform host's entry: starts the app and runs ONE command the way the platform reaches this code.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * Usage: [--db FILE] [--data FILE]... [--user NUMBER] [--trace ID] COMMAND ...
 * service NAME METHOD [ARG...] | upgrade NAME before|after | api PATH JSON | webapi CLASS JSON
 * | call CLASS [FACTORY.]METHOD [ARG...]
 * Each ARG is JSON; the result is printed as JSON on standard output.
 */
public class HostRunner {

    public static void main(String[] args) {
        int code = 0;
        try {
            System.out.println(JSON.toJSONString(plain(run(args))));
        } catch (Throwable e) {
            System.err.println("error: " + e.getMessage());
            code = 1;
        }
        System.exit(code);
    }

    public static Object run(String... args) throws Exception {
        String db = null;
        String user = null;
        String trace = null;
        List<String> data = new ArrayList<>();
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--db": db = value; break;
                case "--data": data.add(value); break;
                case "--user": user = value; break;
                case "--trace": trace = value; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Platform.start(db, data, user);
        if (trace != null) {
            // the request's trace id, set after the app start has made its own
            TraceIdUtil.set(trace);
        }
        List<String> rest = Arrays.asList(args).subList(i, args.length);
        return command(rest.get(0), rest.subList(1, rest.size()));
    }

    private static Object command(String name, List<String> a) throws Exception {
        switch (name) {
            case "service":
                return call(DispatchServiceHelper.getService("epm", "eb", a.get(0)), a.get(1), a.subList(2, a.size()));
            case "upgrade": {
                IUpgradeService step = (IUpgradeService) DispatchServiceHelper.getService("epm", "eb", a.get(0));
                return "after".equals(a.get(1)) ? step.afterExecuteSqlWithResult("1.0", "1", "epm", a.get(0) + ".sql")
                        : step.beforeExecuteSqlWithResult("1.0", "1", "epm", a.get(0) + ".sql");
            }
            case "api":
                return api(a.get(0), a.get(1));
            case "webapi": {
                IBillWebApiPlugin plugin = (IBillWebApiPlugin) findClass(a.get(0)).getDeclaredConstructor().newInstance();
                return plugin.doCustomService(JSON.parseObject(a.get(1)));
            }
            case "call": {
                Class<?> type = findClass(a.get(0));
                // FACTORY.METHOD: the target is made by the class's static FACTORY, given the first arguments it takes
                String[] names = a.get(1).split("\\.", 2);
                List<String> args = a.subList(2, a.size());
                Object target = null;
                Class<?> targetType = type;
                if (names.length == 2) {
                    // of several factories of that name, the one taking the fewest arguments
                    Method factory = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(names[0])
                            && Modifier.isStatic(m.getModifiers())).min(Comparator.comparingInt(Method::getParameterCount))
                            .orElseThrow(() -> new IllegalArgumentException("no static method " + names[0]));
                    target = call(null, factory, args.subList(0, factory.getParameterCount()));
                    targetType = factory.getReturnType();
                    args = args.subList(factory.getParameterCount(), args.size());
                }
                return call(target, targetType, names[names.length - 1], args);
            }
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    private static Object call(Object target, String method, List<String> args) throws Exception {
        return call(target, target.getClass(), method, args);
    }

    /**
     * Calls the public method of that name whose parameters take the arguments (the first such overload); without
     * a target, a new instance of the type, or for an interface a proxy that runs its default methods.
     */
    private static Object call(Object target, Class<?> type, String method, List<String> args) throws Exception {
        RuntimeException notTaken = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values;
            try {
                values = convert(m, args);
            } catch (RuntimeException e) {
                notTaken = e;
                continue;
            }
            if (target == null && !Modifier.isStatic(m.getModifiers())) {
                target = type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                        InvocationHandler::invokeDefault) : type.getDeclaredConstructor().newInstance();
            }
            return DispatchServiceHelper.invoke(target, m, values);
        }
        throw new IllegalArgumentException("no method " + method + " taking " + args + " on " + type.getName()
                + (notTaken == null ? "" : ": " + notTaken.getMessage()));
    }

    private static Object call(Object target, Method m, List<String> args) {
        return DispatchServiceHelper.invoke(target, m, convert(m, args));
    }

    private static Object[] convert(Method m, List<String> args) {
        Type[] types = m.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    /** JSON to the parameter's type; a DynamicObject is {"entity":..,"id":N} (loaded) or its fields (new); an array of them a JSON array. */
    @SuppressWarnings("unchecked")
    static Object convert(String arg, Type type) {
        if (type == String.class && !arg.startsWith("\"")) {
            return arg;
        }
        if (arg.startsWith("\"") && type instanceof Class && type != String.class) {
            // a JSON string for a type built from one String (such as a log title)
            try {
                return ((Class<?>) type).getConstructor(String.class).newInstance(JSON.parseObject(arg, String.class));
            } catch (ReflectiveOperationException e) {
                // not such a type: read as JSON below
            }
        }
        boolean number = type instanceof Class && (Number.class.isAssignableFrom((Class<?>) type)
                || ((Class<?>) type).isPrimitive() && type != boolean.class);
        if (number && !"null".equals(arg.trim()) && !arg.trim().matches("-?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException(arg + " is not a number");
        }
        if (type == DynamicObject[].class) {
            return JSON.parseArray(arg).stream().map(o -> convert(JSON.toJSONString(o), DynamicObject.class)).toArray(DynamicObject[]::new);
        }
        if (type != DynamicObject.class) {
            Object value = JSON.parseObject(arg, type);
            if (value == null && !"null".equals(arg.trim())) {
                throw new IllegalArgumentException(arg + " is not a " + type.getTypeName());
            }
            if (value instanceof Map) {
                // an entity row among a map's values, as the platform hands it on
                ((Map<Object, Object>) value).replaceAll((k, v) -> v instanceof JSONObject && ((JSONObject) v).containsKey("entity")
                        ? convert(((JSONObject) v).toJSONString(), DynamicObject.class) : v);
            }
            return value;
        }
        JSONObject json = JSON.parseObject(arg);
        String entity = json.getString("entity");
        if (json.size() == 2 && json.containsKey("id")) {
            return BusinessDataServiceHelper.loadSingle(json.getLong("id"), entity);
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        json.forEach((k, v) -> {
            if (!"entity".equals(k)) {
                obj.set(k, v);
            }
        });
        return obj;
    }

    /** An open-API endpoint by its path: app/mapping/method, the body bound to the method's parameter. */
    private static Object api(String path, String body) throws Exception {
        for (Class<?> type : classes()) {
            ApiController ctl = type.getAnnotation(ApiController.class);
            ApiMapping mapping = type.getAnnotation(ApiMapping.class);
            if (ctl == null || mapping == null) {
                continue;
            }
            for (Method m : type.getMethods()) {
                ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                if (post != null && path.equals((ctl.value() + "/" + mapping.value() + "/" + post.value()).replace("//", "/"))) {
                    return call(type.getDeclaredConstructor().newInstance(), m, m.getParameterCount() == 0
                            ? new ArrayList<>() : Arrays.asList(body));
                }
            }
        }
        throw new IllegalArgumentException("no API at " + path);
    }

    /** A class by its full name, or by its simple name among the product's classes. */
    private static Class<?> findClass(String name) throws Exception {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (Class<?> type : classes()) {
            if (type.getSimpleName().equals(name)) {
                return type;
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** The product's classes (kd/epm/...) in the class path's folders, not initialised. */
    private static List<Class<?>> classes() throws IOException, URISyntaxException {
        List<Class<?>> found = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Paths.get(entry);
            if (!Files.isDirectory(root.resolve("kd/epm"))) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root.resolve("kd/epm"))) {
                for (Path f : files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                    String cls = root.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    try {
                        found.add(Class.forName(cls, false, HostRunner.class.getClassLoader()));
                    } catch (Throwable e) {
                        // a class whose dependencies are not in this build is not an entry point
                    }
                }
            }
        }
        return found;
    }

    /** The result in plain maps and lists, for JSON: an entity row is its field values. */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Iterable && !(value instanceof Map)) {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }
}

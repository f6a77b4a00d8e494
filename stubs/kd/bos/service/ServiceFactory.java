// Stand-in for the platform's own service factory: the platform services by name, one shared instance each.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ICodeRuleService", "kd.bos.coderule.CodeRuleServiceImpl");
    }

    public static Object getService(String name) {
        String className = SERVICES.get(name);
        if (className == null) {
            throw new IllegalArgumentException("no platform service " + name);
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}

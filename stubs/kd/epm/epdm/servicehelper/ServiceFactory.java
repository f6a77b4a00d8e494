// Stand-in for the data-management app's service factory: its ETL task service, the one service this module calls.
package kd.epm.epdm.servicehelper;

import kd.bos.dataentity.TypesContainer;
import kd.epm.epdm.business.mservice.EtlTaskMsServiceImpl;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        if (!"EtlTaskMsService".equals(serviceName)) {
            throw new IllegalArgumentException("no service " + serviceName + " in app epdm");
        }
        return TypesContainer.getOrRegisterSingletonInstance(EtlTaskMsServiceImpl.class.getName());
    }
}

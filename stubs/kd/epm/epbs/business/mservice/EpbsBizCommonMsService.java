// Stand-in for the EPM basic services' common micro-service that each business app offers them.
package kd.epm.epbs.business.mservice;

import java.util.Set;

import kd.epm.epbs.common.bean.EpbsContext;

public interface EpbsBizCommonMsService {

    /** The models on which the user of the context's data holds the permission item. */
    Set<Long> queryModelPerm(EpbsContext context);
}

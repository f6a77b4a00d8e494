// Stand-in for the EPM basic services' base of the common micro-service, which each business app extends.
package kd.epm.epbs.business.mservice;

public abstract class EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {
}

/*
 * Plugs into the shared member-permission service base by supplying PermImportServiceParam as the
 * object that request parameters are parsed into.
 */
package kd.epm.eb.service.member;

import kd.epm.eb.common.permission.pojo.PermImportServiceParam;
import kd.epm.eb.common.permission.pojo.PermServiceParam;

public class DimMemberPermImportService extends MemberPermServiceBase {
    @Override
    public void executeService(PermServiceParam serviceParam) {

    }

    @Override
    PermServiceParam getParamInstance() {
        return new PermImportServiceParam();
    }
}

// Stand-in for the data-management app's ETL task service: records each data-integration task it is given.
package kd.epm.epdm.business.mservice;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

public class EtlTaskMsServiceImpl {
    private static final Log log = LogFactory.getLog(EtlTaskMsServiceImpl.class);

    /** Records the task, its parameters as JSON, in t_epdm_ditask; the task's id. */
    public long submitDITask(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("no data-integration task given");
        }
        long id = DBServiceHelper.genGlobalLongId();
        DB.execute(DBRoute.of("epdm"), "insert into t_epdm_ditask (fid, fparams, fcreatetime) values (?, ?, current_timestamp)",
                id, JSON.toJSONString(params));
        log.info("data-integration task {} submitted: {}", id, params);
        return id;
    }
}

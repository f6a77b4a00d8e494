package kd.epm.eb.business.examinev2.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cross-check service: look-ups of the report templates that checks run on.
 */
public class ExamineServiceImpl {
    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Template id to template number, for every report template of the model. */
    public Map<Long, String> getTemplateInfoMap(Long modelId) {
        Map<Long, String> templates = new LinkedHashMap<>();
        for (DynamicObject template : QueryServiceHelper.query("eb_reporttemplate", "id,number",
                new QFilter("model", "=", modelId).toArray())) {
            templates.put(template.getLong("id"), template.getString("number"));
        }
        return templates;
    }
}

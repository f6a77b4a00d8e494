/*
 * Builds the form-opening data for single- and multi-select member pickers from an open API
 * parameter map. Each open method copies the public keys databaseNumber, cubeNumber and
 * dimensionNumber to the names that verify checks. It builds a MemberF7Parameter for the resolved
 * model and dimension, then applies optional switches and preselected members through dealParams.
 * It returns the form id, a fixed parameter key, the AES-encrypted JSON of the parameter and its
 * ordering string. The multi-select path keeps a scope per preselected member; the single-select
 * path keeps only ids.
 */
package kd.epm.eb.service.member;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.impl.AbstractImpl;

public class MemberF7ServiceImpl extends AbstractImpl implements MemberF7Service {

    /**
     * Request keys for optional boolean switches; dealParams honours each only when its value is a
     * String.
     */
    private static final String CANT_SELECTED_ROOT = "canSelectRoot";
    private static final String SWITCH_VIEW = "switchView";
    private static final String SHOW_PROPERTY = "showProperty";

    public MemberF7ServiceImpl() {
        super(new LogStats("budget-api-log:"));
    }

    @Override
    public Map<String, String> openSingleF7(Map<String, Object> params) {

        // A null or empty map is rejected before any key is written into it.
        if (CollectionUtils.isEmpty(params)) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }

        // These puts change the caller's map and store null when the public key is absent, so
        // verify then sees the required key as missing.
        params.put("modelNumber", params.get("databaseNumber"));
        params.put("datasetNumber", params.get("cubeNumber"));
        params.put("dimNumber", params.get("dimensionNumber"));

        String[] compelKeys = new String[] {"modelNumber", "dimNumber"};
        // modelNumber and dimNumber are required; verify resolves them to the model and dimension
        // objects read below.
        ApiObject apiObject = verify(params, compelKeys, Type.QUERY, true);

        MemberF7Parameter f7Parameter = NewF7Utils.singleF7(apiObject.model.getLong("id"), apiObject.dimension.getLong("id"));
        f7Parameter.setReturnClassName(ListSelectedRow.class.getName());

        dealParams(params, f7Parameter, false);

        Map<String, String> result = Maps.newHashMapWithExpectedSize(10);
        result.put("formId", "eb_memberf7_view");
        result.put("paramKey", "Member_F7_Param_Safe");
        // The parameter travels as encrypted JSON; the form reads it back under the paramKey
        // above.
        result.put("paramValue", EncryptUtils.aesEncrypt(JSON.toJSONString(f7Parameter)));
        result.put("paramOrder", f7Parameter.orderBy());

        return result;
    }

    @Override
    public Map<String, String> openMultiF7(Map<String, Object> params) {

        if (CollectionUtils.isEmpty(params)) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }

        params.put("modelNumber", params.get("databaseNumber"));
        params.put("datasetNumber", params.get("cubeNumber"));
        params.put("dimNumber", params.get("dimensionNumber"));

        String[] compelKeys = new String[] {"modelNumber", "dimNumber"};
        ApiObject apiObject = verify(params, compelKeys, Type.QUERY, true);

        // Unlike the single picker, the multi picker receives the dimension object rather than its
        // id.
        MemberF7Parameter f7Parameter = NewF7Utils.multipleF8(apiObject.model.getLong("id"), apiObject.dimension);
        f7Parameter.setMultiSelect(true);
        f7Parameter.setReturnClassName(ListSelectedRow.class.getName());
        // hasScope true makes each preselected member carry a range scope.
        dealParams(params, f7Parameter, true);

        Map<String, String> result = Maps.newHashMapWithExpectedSize(10);
        result.put("formId", "eb_memberf8");
        result.put("paramKey", "Member_F7_Param_Safe");
        result.put("paramValue", EncryptUtils.aesEncrypt(JSON.toJSONString(f7Parameter)));
        result.put("paramOrder", f7Parameter.orderBy());
        return result;
    }


    private void dealParams(Map<String, Object> params, MemberF7Parameter f7Parameter, boolean hasScope) {

        // With either argument null the parameter keeps its defaults.
        if (params == null || f7Parameter == null) {
            return;
        }

        if (params.containsKey(CANT_SELECTED_ROOT)) {
            Object paramsValue = params.get(CANT_SELECTED_ROOT);
            // Only string values count, and parseBoolean ignores case and yields false for
            // anything else: "TRUE" gives true, "yes" gives false, a Boolean true is ignored.
            if (paramsValue instanceof String) {
                f7Parameter.setCanSelectRoot(Boolean.parseBoolean((String)paramsValue));
            }
        }

        if (params.containsKey(SWITCH_VIEW)) {
            Object paramsValue = params.get(SWITCH_VIEW);
            if (paramsValue instanceof String) {
                f7Parameter.setEnableView(Boolean.parseBoolean((String)paramsValue));
            }
        }

        if (params.containsKey(SHOW_PROPERTY)) {
            Object paramsValue = params.get(SHOW_PROPERTY);
            if (paramsValue instanceof String) {
                f7Parameter.setShowCustomProperty(Boolean.parseBoolean((String)paramsValue));
            }
        }

        // Expected as a JSON array string whose items each hold a dataMap with an id and, for
        // multi select, a scope, e.g. [{"dataMap":{"id":"1001","scope":"2"}}].
        Object paramsValue = params.get("selected");
        if (paramsValue instanceof String) {
            String selected = (String)paramsValue;
            List<Map<String, Object>> selectedList = (List<Map<String, Object>>)JSONUtils.parse(selected, List.class);
            // A null or empty list leaves the selection unset.
            if (selectedList == null || selectedList.isEmpty()) {
                return;
            }

            if (hasScope) {
                // The linked map keeps request order; a repeated id keeps its first position but
                // takes the later scope.
                Map<Long, Integer> memberScopes = Maps.newLinkedHashMapWithExpectedSize(selectedList.size());

                for (Map<String, Object> selectedItem : selectedList) {
                    Object value = selectedItem.get("dataMap");
                    if (value instanceof Map) {
                        Map<String, Object> dataMap = (Map<String, Object>)value;
                        Long memberId = IDUtils.toLong(dataMap.get("id"));
                        // Scope falls back to RangeEnum.ONLY when it is missing, not a string or
                        // not an integer: "2" gives 2, while "abc" only logs a warning and keeps
                        // ONLY.
                        int scope = RangeEnum.ONLY.getIndex();
                        Object scopeValue = dataMap.get("scope");
                        if (scopeValue instanceof String) {
                            try {
                                scope = Integer.parseInt((String)scopeValue);
                            } catch (NumberFormatException ex) {
                                log.warn("number-format-error:" + scopeValue);
                            }
                        }

                        // Items whose id IDUtils treats as null are skipped, here and in the
                        // single-select loop.
                        if (IDUtils.isNotNull(memberId)) {
                            memberScopes.put(memberId, scope);
                        }
                    }
                }

                f7Parameter.setSelectIds(memberScopes);
            } else {

                // The linked set drops repeated ids and keeps first-seen order.
                Set<Long> memberIds = Sets.newLinkedHashSetWithExpectedSize(selectedList.size());

                for (Map<String, Object> selectedItem : selectedList) {
                    Object value = selectedItem.get("dataMap");
                    if (value instanceof Map) {
                        Map<String, Object> dataMap = (Map<String, Object>)value;
                        Long memberId = IDUtils.toLong(dataMap.get("id"));
                        if (IDUtils.isNotNull(memberId)) {
                            memberIds.add(memberId);
                        }
                    }
                }

                f7Parameter.setSelectIds(memberIds);
            }
        }

    }
}

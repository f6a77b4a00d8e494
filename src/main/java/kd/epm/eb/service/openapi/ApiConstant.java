/*
 * Holds the string keys used by the open-API services for request parameters, result entries and
 * entity field names, plus one numeric limit. ApiObject uses that limit, MAX_SIZE, as its default
 * queryDataSize.
 */
package kd.epm.eb.service.openapi;

/**
 * api接口常量
 */
public final class ApiConstant {

    /**
     * Keys for the outcome entries of a response.
     */
    public static final String SUCCESS              = "success";
    public static final String ERRORS               = "errors";

    public static final String USER_Number          = "userNumber";
    public static final String MODEL_Number         = "modelNumber";
    public static final String DIMENSION_NUMBER     = "dimNumber";
    public static final String BUS_MODEL_NUMBER     = "busModelNumber";
    public static final String DATASET_NUMBER       = "datasetNumber";
    public static final String VIEW_NUMBER          = "viewNumber";
    public static final String CURRENCY_NUMBER      = "currencyNumber";
    public static final String PERIOD_NUMBER        = "periodNumber";
    public static final String RELATION_NUMBERS     = "relationNumbers";
    public static final String METRIC_NUMBER        = "metricNumber";



    /**
     * The singular key names one dimension, and the plural keys name the lists of dimensions and
     * members.
     */
    public static final String DIMENSION            ="dimension";
    public static final String DIMENSIONS           = "dimensions";
    public static final String MEMBERS              = "members";


    public static final String SHREK_SAVE_DATA      = "shrekSaveData";          //穿透保存
    /**
     * Sub-keys used alongside the drill-through save and query keys.
     */
    public static final String SHREK_SAVE_INCREMENT = "increment";
    public static final String SHREK_QUERY_DATA     = "shrekQueryData" ;        //穿透查询
    public static final String SHREK_DATA           = "data";
    public static final String SHREK_DATA_SIZE      = "maxSize" ;               //穿透查询最大条数

    /**
     * PROP is a prefix and PROP_NAME is a suffix that starts with a dot. Together they build
     * member keys of the form "prop.xxx", as shown in the members comment in ApiObject.
     */
    public static final String PROP                 = "prop.";
    public static final String PROP_NAME           = ".name" ;

    /**
     * Lowercase field names of the dimension-member entity, read and written on DynamicObjects by
     * key.
     */
    public static final String FIELD_ID             = "id";
    public static final String FIELD_NAME           = "name";
    public static final String FIELD_NUMBER         = "number";
    public static final String FIELD_SHOW_NUMBER    = "shownumber";
    public static final String FIELD_SIMPLE_NAME    = "simplename";
    public static final String FIELD_AGG_TYPE       = "aggoprt";
    public static final String FIELD_PARENT         = "parent";
    public static final String FIELD_LONGNUMBER     = "longnumber";
    public static final String FIELD_LEVEL          = "level";
    public static final String FIELD_DESCRIPTION    = "description";


    public static final String FIELD_CURRENCY       = "currency";
    public static final String FIELD_IS_LEAF        = "isleaf";

    public static final String FIELD_DATASET        = "dataset";
    public static final String FIELD_DISABLE        = "disable";

    /**
     * Keys describing a form to open and its ordered key/value parameters.
     */
    public static final String FORM_SIGN    = "formId";          // 调起的表单标识
    public static final String FORM_PARAM_KEY       = "paramKey";
    public static final String FORM_PARAM_VALUE       = "paramValue";
    public static final String FORM_PARAM_ORDER     = "paramOrder";


    /**
     * The upper bound of rows a query returns by default, copied into ApiObject.queryDataSize.
     */
    public static final int MAX_SIZE               =50000;      // 返回最大条数


}

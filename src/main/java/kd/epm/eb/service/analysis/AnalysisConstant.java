/*
 * Holds the string keys and fixed values shared by the analysis service's request parameters and
 * JSON responses. AbstractAnalysisServiceImpl puts LAST_UPDATE_VERSION_KEY first in its default
 * response map, and on failure it adds ERROR_CODE_KEY and ERROR_KEY together. The other keys name
 * the user, cube, dataset, dimension, member, paging, level and filter fields, and the parts of
 * the returned data block, along with a permission entity number.
 */
package kd.epm.eb.service.analysis;

/**
 * 轻分析服务接口常量
 */
public class AnalysisConstant {

    /**
     * 最后版本更新时间
     */
    public static final String LAST_UPDATE_VERSION_KEY = "lastUpdateVersion";

    /**
     * 操作用户ID
     */
    public static final String USER_KEY = "userId";
    /**
     * cube ID
     */
    public static final String CUBE_KEY = "cubeId";
    /**
     * cube 编码
     */
    public static final String CUBE_NUM_KEY = "cubeNumber";
    /**
     * 数据集ID
     */
    public static final String DATABASE_KEY = "databaseId";
    /**
     * 数据集编码
     */
    public static final String DATABASE_NUM_KEY = "databaseNumber";
    /**
     * dimension ID
     */
    public static final String DIMENSION_KEY = "dimensionId";
    /**
     * dimension 编码
     */
    public static final String DIMENSION_NUM_KEY = "dimensionNumber";
    /**
     * dimensionNumbers
     */
    public static final String DIMENSION_NUMBERS_KEY = "dimensionNumbers";
    /**
     memberNumbers
     */
    public static final String MEMBER_NUMBERS_KEY = "memberNumbers";
    /**
     * selected
     */
    public static final String SELECTED_KEY = "selected";
    /**
     * 最大层级
     */
    public static final String LEVEL_KEY = "level";
    /**
     * 当前页
     */
    public static final String PAGE_KEY = "page";
    /**
     * 每页条数
     */
    public static final String SIZE_KEY = "size";
    /**
     * filters
     */
    public static final String FILTERS_KEY = "filters";
    /**
     * measureNumbers 指标编码数组
     */
    public static final String MEASURES_NUM_KEY = "measureNumbers";
    /**
     * displayType 展现样式
     */
    public static final String SHOW_TYPE_KEY = "displayType";

    /**
     * One of the three values for SHOW_TYPE_KEY: show member names only.
     */
    public static final String SHOW_TYPE_NAME = "NAME";

    /**
     * Value for SHOW_TYPE_KEY that shows codes only.
     */
    public static final String SHOW_TYPE_CODE = "CODE";

    /**
     * Value for SHOW_TYPE_KEY that shows both name and code.
     */
    public static final String SHOW_TYPE_NC = "NAME_AND_CODE";

    /**
     * 轻分析数据堆
     */
    public static final String DATA_KEY = "data";
    /**
     * 轻分析数据堆--维度
     */
    public static final String DIMENSIONS_KEY = "dimensions";
    /**
     * 轻分析数据堆--指标
     */
    public static final String MEASURE_KEY = "measures";

    /**
     * 轻分析数据堆--维度成员属性--必要成员-是否必填
     */
    public static final String NECESSITY_KEY="necessity";
    /**
     * 轻分析数据堆--维度成员属性--必要成员-是否必填
     */
    public static final String NECESSITY_INDISPENSABLE="Indispensable";
    /**
     * 轻分析数据堆--维度成员属性--必要成员-是否必填
     */
    public static final String NECESSITY_ROOT_REPRESENTED="RootRepresented";


    /**
     * 最大页码
     */
    public static final String PAGE_TOTAL_KEY = "totalPage";
    /**
     * 最大层级
     */
    public static final String LEVEL_TOTAL_KEY = "totalLevel";

    /**
     * 异常返回解析key
     */
    public static final String ERROR_KEY = "errorMsg";
    /**
     * Paired with ERROR_KEY. dealExceptionInfo writes both or neither, so a response holding this
     * key also holds a message. The values it carries are the codes in AnalysisExceptionCode.
     */
    public static final String ERROR_CODE_KEY = "errorCode";


    /**
     * 权限实体ID
     */
    public static final String PERMISSION_ENTITY_KEY = "epm_qinganalyse";
}

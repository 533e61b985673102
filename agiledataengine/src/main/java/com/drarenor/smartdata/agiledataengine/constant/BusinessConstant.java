/*
 * Shared string vocabulary for the engine: JSON and map keys, parameter names, analyze-type and
 * scene-type values, app ids, locale codes and key prefixes, plus a few numeric constants. Every
 * value is a plain literal read by other classes, so matching is exact and case-sensitive:
 * "Percent" and "percent" are different keys. Several names in this class hold the same literal as
 * each other or as constants in CommonConstant (for example "self", "dimensions", "appCode",
 * "tenantId"), so any of them finds the same map entry.
 */
package com.drarenor.smartdata.agiledataengine.constant;

import com.drarenor.smartdata.agiledataengine.model.DataTypeEnum;

/**
 * Declared final with a private constructor, so it can be neither subclassed nor instantiated.
 */
public final class BusinessConstant {

    /**
     * Key names for rounding and query-mode settings, kept separate from the grouped keys below.
     */
    public static final String ROUND = "round";
    public static final String QUERY_MODE = "queryMode";

    /**
     * 私有构造函数，以便此类无法实例化
     */
    private BusinessConstant () {
    }

    public static String SEMANTIC = "semantic";
    public static String DETAIL = "detail";
    /**
     * 制造云的eoc账号ID
     */
    public static final String EOC_COMPANY_ID = "eoc_company_id";

    /**
     * 制造云的eoc账号PaaC_ID
     */
    public static final String EOC_SITE_ID = "eoc_site_id";

    /**
     * 雅典娜登录账号
     */
    public static final String ATHENA_USERNAME = "Athena";
    /**
     * 雅典娜登录密码
     */
    public static final String ATHENA_PASSWORD = "<ATHENA_PASSWORD>";
    /**
     * 雅典娜账套
     */
    public static final String ATHENA_BUCKET = "Athena";
    /**
     * 智数账号
     */
    public static final String AGILE_DATA_USERNAME = "sampleuser";
    /**
     * 智数密码
     */
    public static final String AGILE_DATA_PASSWORD = "<AGILE_DATA_PASSWORD>";
    /**
     * 智数账套
     */
    public static final String AGILE_DATA_BUCKET = "sampleuser";
    /**
     * String values for an analyze type; they are compared as literals, so "instant" and
     * "instant_table_fields" are distinct even though one starts with the other.
     */
    public static final String ANALYZETYPE_SNAPSHOT = "snapshot";
    public static final String ANALYZETYPE_INSTANT = "instant";
    public static final String ANALYZETYPE_SPECIAL = "special";
    public static final String ANALYZETYPE_ESSENTIAL_FACTOR = "essentialFactor";
    public static final String ANALYZETYPE_INSTANT_TABLE_FIELDS = "instant_table_fields";


    /**
     * Values describing which scene a query belongs to: a period expression or a real-time query,
     * and the current-time anchor.
     */
    public static final String SCENE_WHAT_TYPE_PERIOD = "periodExpress";
    public static final String SCENE_WHAT_TYPE_REALTIME = "realTimeQuery";
    public static final String SCENE_WHEN_TYPE_CURRENTTIME = "currentTime";

    public static final String DATA = "data";
    public static final String OBJECT = "object";
    public static final String META = "meta";
    /**
     * Literal prefix for snapshot identifiers; code building an id from it gets "ADE_Snapshot"
     * followed by whatever suffix it appends.
     */
    public static final String SNAPSHOTID_PREFIX = "ADE_Snapshot";
    public static final String RESPONSE = "response";
    public static final String ACTION_ID = "actionId";
    public static final String SELF = "self";
    public static final String SYS_ID = "sysId";

    /**
     * Holds the same literal as SELF, so a lookup through either constant hits the same entry.
     */
    public static final String IAM_SELF = "self";// list中mapping_id

    public static final String IAM_PARAMETERS = "standardParams";
    public static final String RECASTS = "recasts";
    public static final String RECAST = "recast";
    public static final String DATA_DESCRIPTION = "dataDescription";
    public static final String MEASURE = "measure";

    public static final String EXISTING_ACTION_PARAMS = "existingActionParams";
    public static final String EXISTING_SYS_PARAMS = "existingSysParams";
    public static final String ACTION_METADATAS = "actionMetadatas";

    /**
     * Hyphenated lower-case names, unlike the camelCase keys around them.
     */
    public static final String DIGI_PROXY_TOKEN = "digi-proxy-token";
    public static final String DIGI_MIDDLEWARE_AUTH_USER = "digi-middleware-auth-user";
    public static final String DIGI_MIDDLEWARE_AUTH_APP = "digi-middleware-auth-app";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String CODE = "code";
    public static final String ACTION_IDS = "actionIds";
    public static final String FIELDS = "fields";
    public static final String STATISTICS = "statistics";
    /**
     * Sort directions in lower case; a match against "DESC" or "ASC" fails unless the caller
     * normalises case first.
     */
    public static final String ORDER_DESC = "desc";
    public static final String ORDER_ASC = "asc";
    public static final String TYPE = "type";

    public static final String SHOW = "show";
    /**
     * RETAIN names the key for a decimal-place count; PERCENT and THOUSAND are capitalised values,
     * so exact matches need "Percent" and "Thousands" spelled this way.
     */
    public static final String RETAIN = "retain"; // 保留小数位数
    public static final String PERCENT = "Percent";
    public static final String THOUSAND = "Thousands";

    public static final String CONDITION = "condition";
    public static final String ITEMS = "items";
    public static final String VALUE = "value";
    public static final String MESSAGE = "message";
    /**
     * FILED and FIELD hold different literals, so each matches only its own spelling.
     */
    public static final String FILED = "filed";
    public static final String FIELD = "field";
    public static final String SUB_FIELD = "subField";
    public static final String SCENES = "scenes";

    public static final String LINE_NUMBER = "lineNumber";// 输出行数

    /**
     * Two separate spellings for numeric types: "number" and "numeric" each match only themselves.
     */
    public static final String NUMBER = "number";
    public static final String NUMBERIC = "numeric";

    public static final String NONE = "none"; // 空/none

    public static final String ALIAS = "alias";
    public static final String INTERVAL = "interval";

    /**
     * Joins parts of a composite key; for example "a" + CONJUNCTION + "b" gives "a#b", so parts
     * must not themselves contain "#".
     */
    public static final String CONJUNCTION = "#";     // 连接符

    public static final String LOGIN_USER_NAME = "loginUserName";
    public static final String USER = "user";                        //user指代
    public static final String USER_ID = "userId";            // userId指代
    public static final String SNAPSHOT_ID="snapshotId";
    public static final String  IS_MOCK="isMock";

    public static final String QUERY_SCHEMA = "querySchema";
    public static final String SCRUM_DATA_DEFINE = "scrumDataDefine";
    public static final String INCREMENTAL_PATCH = "incrementalPatch";

    public static final String SYS_PARAM = "sysParam";
    public static final String PARAM = "param";
    public static final String PARAMS = "params";

    public static final String EOC_MAP = "eocMap";
    public static final String SOURCE = "source";
    public static final String EOC_MAPS = "eocMaps";

    /**
     * camelCase counterparts of the snake_case EOC_COMPANY_ID and EOC_SITE_ID keys, for maps that
     * use that naming.
     */
    public static final String EOC_COMPANY_ID_HUMP = "eocCompanyId";
    public static final String EOC_SITE_ID_HUMP = "eocSiteId";

    public static final String EOC_COMPANY_NAME_HUMP = "eocCompanyName";
    public static final String CORP_ID = "corpId";
    public static final String CORP_NAME = "corpName";

    public static final String DATA_SOURCE = "dataSource";
    public static final String DATA_ITEMS = "dataItems";
    public static final String DIMENSIONS = "dimensions";

    public static final String MODEL_ID = "modelId";
    public static final String DICTIONARY = "dictionary";
    public static final String MODEL_CODE = "modelCode";
    public static final String CODES = "codes";
    public static final String MODULE_ID = "moduleId";
    public static final String PERMISSIONS = "permissions";
    public static final String APP_DATA = "appData";

    public static final String INDICATORIDS = "indicatorIds";
    public static final String PRODUCTLINEINFO = "productLineInfo";
    public static final String EXTENSION = "extension";
    public static final String KNOWLEDGE = "knowledge";
    public static final String DATASETS = "datasets";
    public static final String MAPPING_FIELDS = "mappingFields";

    /**
     * Both PAGE_NO and PAGE_NUM exist, so code reading a page index must use whichever key its
     * source map carries.
     */
    public static final String PAGE = "page";
    public static final String PAGE_SIZE = "pageSize";
    public static final String PAGE_NO = "pageNo";
    public static final String PAGE_NUM = "pageNum";

    public static final String TOTAL = "total";

    public static final String ROLE_ID = "roleId";
    public static final String FUNCTION = "function";

    public static final String LIST = "list";
    public static final String SUPER_ADMIN = "superadmin";

    public static final String COL_ENABLED = "colEnabled";
    public static final String COLUMN_PERMISSION = "colPermission";
    public static final String ROLES = "roles";

    public static final String SOLUTIONSTEP = "solutionStep";

    public static final String TENANT_ID = "tenantId";

    public static final String ROWS = "rows";
    public static final String REQUEST_TYPE = "requestType";

    public static final String CONFIG = "config";
    public static final String SYS_DATA = "sysData";
    public static final String GROUP_ID = "groupId";

    public static final String DENY_REASON = "denyReason";

    public static final String USERNAME = "username";
    /**
     * "pwdhash" here and PASS_WORD_HASH ("passwordHash") below are separate keys for a password
     * hash.
     */
    public static final String PASSWORD_HASH = "pwdhash";

    /**
     * Application identifiers; APPID_DCC is upper case while the others are lower or camel case,
     * so exact comparison must keep that casing.
     */
    public static final String APPID_AGILEDATAENGINE = "agiledataengine";
    public static final String APPID_EXECUTION_ENGINE = "executionEngine";
    public static final String APPID_RECAST = "recast";
    public static final String APPID_DCDPINTERACT = "dcdpinteract";
    public static final String APPID_DCC = "DCC";
    public static final String APPID_ADT = "adt";

    public static final String SCENE_CODE = "sceneCode";
    public static final String QUERY_SCHEMA_MAPS = "querySchemaMaps";
    public static final String SQL_SCHEMA_MAPS = "sqlSchemaMaps";

    public static final String BMD_GENERAL = "BMD_GENERAL";
    public static final String DIALECT = "dialect";
    /**
     * A dialect value in camelCase, matched exactly against the DIALECT entry.
     */
    public static final String DATABASE_SQLSERVER = "sqlServer";

    public static final String SELECT_SQL = "selectSQL";
    public static final String AGILEDATA = "agiledata";
    /**
     * Hyphenated mode names for synchronous snapshot and instant runs.
     */
    public static final String SYNC_SNAPSHOT = "sync-snapshot";
    public static final String SYNC_INSTANT = "sync-instant";
    public static final String APP_CODE = "appCode";
    /**
     * Upload modes: "file" and "stream".
     */
    public static final String UPLOAD_FILE = "file";
    public static final String UPLOAD_STREAM = "stream";

    public static final String SHOW_TYPE="showType";
    public static final String TITLE="title";

    public static final String USER_GRAPH = "userGraph";
    public static final String GROWTH_RATE="growthRate";

    public static final String AGILE_RULE="agileRule";
    public static final String RULES="rules";
    public static final String APPLY_TO_FIELD="applyToField";


    public static final String METRIC_INSTANT="metricInstant";
    public static final String DATA_DISPLAY="dataDisplay";
    /**
     * Values for a metric request type: "download" for file export and "getData" for returning
     * data directly.
     */
    public static final String METRIC_TYPE_DOWNLOAD_DATA="download";
    public static final String METRIC_TYPE_GET_DATA="getData";

    // 引擎类型
    public static final String DS_DCP = "dcp";
    public static final String INTERCEPTION="interception";
    public static final String BOARD = "board";

    /**
     * 建模type
     */
    public static final String BUSINESSTYPE = "businessType";
    /**
     * Holds "dataset", the same literal that DATASETS pluralises.
     */
    public static final String MODULE_ID_TABLE = "dataset";
    /**
     * Locale codes use an underscore, as in Java Locale.toString(), not the hyphenated
     * language-tag form.
     */
    public static final String LOCALE_ZH_CN = "zh_CN";
    public static final String LOCALE_ZH_TW = "zh_TW";
    public static final String LOCALE_EN_US = "en_US";
    /**
     * Dataset version markers compared as strings, so "V1" and "v1" differ.
     */
    public static final String DATASET_VERSION_ONE = "V1";
    public static final String DATASET_VERSION_TWO = "V2";
    /**
     * Same literal as DIMENSIONS, so either constant reaches the same key.
     */
    public static final String FEATURE_DIMENSIONS= "dimensions";
    public static final String FEATURE_MEASURES = "measures";
    public static final String DATE_FORMAT = "DATE_FORMAT";
    public static final String DIMENSIONS_INTERVAL="dimensionInterval";
    /**
     * The standard JCA algorithm name that java.security.MessageDigest.getInstance accepts for
     * SHA-256.
     */
    public static final String ALGORITHM_SHA256 = "SHA-256";
    public static final String DECIMAL_RULE = "decimalRule";
    public static final String DATA_UNIT = "dataUnit";
    public static final String IS_AUTHORIZED = "isAuthorized";
    public static final String SCENE_TITLE = "sceneTitle";
    public static final String PRODUCT_LINE = "productLine";
    public static final String PRODUCT_CODE = "productCode";
    public static final String PRODUCT_LINE_TYPE_ERP = "ERP";
    public static final String CHAT_BI_PRODUCT_LINE = "chatBIProductLine";
    public static final String CHAT_BI_PRODUCT_CODE = "chatBIProductCode";
    public static final String CHAT_BI_EOC_COMPANY_ID = "chatBIEocCompanyId";
    public static final String DB_TYPE = "dbType";
    public static final String ROW_PERMISSION = "rowPermission";
    public static final String METRIC_ID = "metricId";
    public static final String METRIC_NAME = "metricName";

    public static final String FIELD_SCHEMA = "fieldSchema";

    public static final String DATASET_ID = "datasetId";
    public static final String DATASET_NAME = "datasetName";

    public static final String ALIAS_GRAIN="aliasGrain";

    public static final String GRAIN="grain";

    /**
     * Key names under which key material and hashes travel in maps or payloads; the constants hold
     * only the names, not any key.
     */
    public static final String PUBLIC_KEY = "publicKey";

    public static final String PRIVATE_KEY = "privateKey";

    public static final String IDENTITY_TYPE = "identityType";

    public static final String PASS_WORD_HASH = "passwordHash";

    public static final String CLIENT_ENCRYPT_PUBLIC_KEY = "clientEncryptPublicKey";

    public static final String ENCRYPT_AES_KEY = "encryptAesKey";

    public static final String MESSAGE_DATA = "messageData";
    public static final String CREATE_TIME = "createTime";

    public static final String FIXED_PARAMS = "fixedParams";

    public static final String CALCULATE="calculate";
    /**
     * Three date-format keys differ only in casing and underscores: "DateFormat", "dateFormat" and
     * DATE_FORMAT's "DATE_FORMAT" each match only themselves.
     */
    public static final String DATEFORMAT="DateFormat";
    public static final String COMPUTE_LIST_DATE_FORMAT = "dateFormat";
    public static final String CAL_FUNCTION = "calFunction";
    // dataType 相关
    public static final String CONTENT_TYPE = "contentType";
    /**
     * Key names used when describing a dataType entry: its content, table, step, sub-query and
     * dataset or data object.
     */
    public static final String DATA_TYPE = "dataType";
    public static final String CONTENT = "content";
    public static final String TABLE = "table";
    public static final String STEP = "step";
    public static final String SUBQUERY = "subQuery";
    public static final String DATASET_OBJECT = "datasetObject";
    public static final String DATA_OBJECT = "dataObject";

    // cube数据
    public static final String CUBE_ID = "cubeId";
    /**
     * Keys for cube data: the cube itself, its tag and its count of dimensions.
     */
    public static final String CUBE = "cube";
    public static final String DATA_TAG = "dataTag";
    public static final String DIMENSION_CNT = "dimensionCnt";

    // 数据类型
    public static final String STRING = "string";
    /**
     * Lower-case type names: "date" and "datetime" are separate values.
     */
    public static final String DATE = "date";
    public static final String DATE_TIME = "datetime";
    public static final String DEBUG="debug";
    // 饼占比
    public static final Double PIE_PROPORTION = 0.05;
    // Day维度的字段需要增加：isTime、isMainDimension
    public static final String IS_TIME = "isTime";
    /**
     * Companion key to IS_TIME for the extra flags on Day dimension fields.
     */
    public static final String IS_MAIN_DIMENSION = "isMainDimension";
    /**
     * FIVE is a String and TWO a boxed Integer, so FIVE cannot be used in arithmetic without
     * parsing.
     */
    public static final String FIVE = "5";
    public static final Integer TWO = 2;

    // actionParam入参前缀
    public static final String FILTER_KEY_PRE = "filter_";
    // SchemaFormatInfo的tag
    public static final String TEXT_DATE_TAG = "agiledata_" + DataTypeEnum.DATE.getMethod();
    /**
     * Prefixes for actionParam names, alongside FILTER_KEY_PRE; for example GROUP_KEY_PRE + "city"
     * gives "group_city".
     */
    public static final String GROUP_KEY_PRE = "group_";
    public static final String SORT_KEY_PRE = "sort_";
    public static final String LIMIT_KEY_PRE = "limit_";
}

/*
 * Models a provision profile that Gson reads from JSON, mapping the hyphenated JSON keys onto
 * fields, and checks it through the static enforceValid. The check runs in a fixed order: the
 * required scalar fields first, then the build type against the allowed set, then the distribution
 * type for release builds only. It then checks that bundle info and validity are present and hands
 * each to its own enforceValid, and does the same for the debug and base-app sections when they
 * are present. The setters and getters only store and return fields, so an object built through
 * setters should still pass enforceValid before use.
 */
package com.huawei.provision.lib.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.exception.ProvisionFormatException;

import java.util.List;

/**
 * 描述文件模型
 *
 */
public final class Provision {

    /** debug类型应用包 */
    public static final String BUILD_TYPE_DEBUG = "debug";

    /** release类型应用包 */
    public static final String BUILD_TYPE_RELEASE = "release";

    /** 应用市场发放 */
    public static final String DISTRIBUTION_TYPE_APP_GALLERY = "app_gallery";

    /** 企业内部认证并发放 */
    public static final String DISTRIBUTION_TYPE_ENTERPRISE = "enterprise";

    /** 集成到系统镜像 */
    public static final String DISTRIBUTION_TYPE_OS_INTEGRATION = "os_integration";

    /** 应用市场证书 */
    public static final String ISSUER_APP_GALLERY = "app_gallery";

    /** 内部测试证书 */
    public static final String ISSUER_PKI_INTERNAL = "pki_internal";

    /** Provision支持版本号 */
    public static final int PROVISION_VERSION_CODE = 2;

    /** Provision支持版本名称 */
    public static final String PROVISION_VERSION_NAME = "2.0.0";

    /**
     * The SerializedName strings, not the Java field names, are the JSON keys, so renaming a field
     * leaves the profile format unchanged, but editing a string changes which key is read.
     */
    @SerializedName("version-name")
    private String versionName;

    @SerializedName("version-code")
    private int versionCode;

    @SerializedName("app-distribution-type")
    private String appDistType;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("validity")
    private Validity validity;

    @SerializedName("type")
    private String buildType;

    @SerializedName("bundle-info")
    private BundleInfo bundleInfo;

    @SerializedName("baseapp-info")
    private BaseAppInfo baseAppInfo;

    /**
     * With no SerializedName, Gson uses the field name "permissions" as the JSON key. enforceValid
     * never checks this field, so it may be null after a successful check.
     */
    private Permissions permissions;

    @SerializedName("debug-info")
    private DebugInfo debugInfo;

    @SerializedName("acls")
    private AccessControlList accessControlList;

    /**
     * Kept as a raw JsonObject, so any nested structure under this key is carried through without
     * being parsed into model types.
     */
    @SerializedName("app-privilege-capabilities")
    private List<String> appPrivilegeCapabilities;

    @SerializedName("app-services-capabilities")
    private JsonObject appServicesCapabilities;

    @SerializedName("issuer")
    private String issuer;

    /**
     * 校验描述文件类型是否在支持合法列表中
     *
     * @param buildType 描述文件类型
     * @return 校验结果
     */
    public static boolean isBuildTypeValid(String buildType) {
        // Delegates to the FieldConstraint singleton, so the allowed values come from there and
        // not from the BUILD_TYPE constants above.
        return FieldConstraint.getInstance().isBuildTypeValid(buildType);
    }

    /**
     * 校验发放类型是否在支持合法列表中
     *
     * @param appDistType 发放类型
     * @return 校验结果
     */
    public static boolean isAppDistTypeValid(String appDistType) {
        return FieldConstraint.getInstance().isAppDistTypeValid(appDistType);
    }

    /**
     * 校验描述文件类型是否为release
     *
     * @param buildType 描述文件类型
     * @return 校验结果
     */
    public static boolean isBuildTypeRelease(String buildType) {
        // Calling equals on the constant makes this null-safe: a null build type returns false
        // rather than throwing.
        return BUILD_TYPE_RELEASE.equals(buildType);
    }

    /**
     * 对传入的Provision内容进行校验，不符合要求会抛出异常
     *
     * @param provision 描述文件信息
     * @throws ProvisionFormatException 描述文件信息格式错误异常
     */
    public static void enforceValid(Provision provision) throws ProvisionFormatException {
        // Each check throws on the first failure, so a profile with several problems reports only
        // the earliest one in this order.
        if (provision == null) {
            throw new ProvisionFormatException("Require provision not empty!");
        }

        if (provision.versionName == null) {
            throw new ProvisionFormatException("Require provision version name!");
        }
        // versionCode is a primitive int, so a missing JSON key leaves it at 0, and 0 is treated
        // as absent.
        if (provision.versionCode == 0) {
            throw new ProvisionFormatException("Require provision version code!");
        }

        if (provision.uuid == null) {
            throw new ProvisionFormatException("Require provision uuid!");
        }

        // The null test comes first, so the constraint lookup never receives null. The message
        // lists the allowed values from FieldConstraint.
        if (provision.buildType == null || !isBuildTypeValid(provision.buildType)) {
            throw new ProvisionFormatException("Require build type must be "
                + FieldConstraint.getInstance().getBuildTypeConstraints().toString() + ", current is :"
                + provision.buildType);
        }

        // Distribution type is needed only for release builds. For example, buildType "debug" with
        // appDistType null passes this step, while "release" with null, or with a value not in the
        // allowed list, throws.
        if (isBuildTypeRelease(provision.buildType)
            && (provision.appDistType == null || !isAppDistTypeValid(provision.appDistType))) {
            throw new ProvisionFormatException("Require app distribution type must be one of "
                + FieldConstraint.getInstance().getDistTypeConstraints().toString() + ", current is "
                + provision.appDistType);
        }

        if (provision.bundleInfo == null) {
            throw new ProvisionFormatException("Require bundleInfo in provision!");
        }
        // Called after the build type has passed its own check, so the bundle check always
        // receives a non-null value from the allowed list.
        provision.bundleInfo.enforceValid(provision.buildType);

        if (provision.validity == null) {
            throw new ProvisionFormatException("Require validity in provision!");
        }
        provision.validity.enforceValid();

        // debugInfo and baseAppInfo are optional: when absent they are skipped, and when present
        // they must pass their own checks.
        if (provision.debugInfo != null) {
            provision.debugInfo.enforceValid();
        }

        if (provision.baseAppInfo != null) {
            provision.baseAppInfo.enforceValid();
        }

        // Only presence is checked; the issuer is not compared with the ISSUER constants.
        if (provision.issuer == null) {
            throw new ProvisionFormatException("Require issuer in provision!");
        }
    }

    /**
     * 获取版本号名
     *
     * @return 版本名
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * 设置版本号名
     *
     * @param versionName 版本名
     */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * 获取版本号
     *
     * @return 版本号码
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * 设置版本号
     *
     * @param versionCode 版本号
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * 获取应用发放类型
     *
     * @return 返回应用发放类型
     */
    public String getAppDistType() {
        return appDistType;
    }

    /**
     * 设置应用发放类型
     *
     * @param appDistType 应用发放类型
     */
    public void setAppDistType(String appDistType) {
        this.appDistType = appDistType;
    }

    /**
     * 获取描述文件uuid
     *
     * @return 描述文件uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * 设置描述文件uuid
     *
     * @param uuid 描述文件uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * 获取描述文件有效期
     *
     * @return 描述文件有效期
     */
    public Validity getValidity() {
        return validity;
    }

    /**
     * 设置描述文件有效期
     *
     * @param validity 描述文件有效期
     */
    public void setValidity(Validity validity) {
        this.validity = validity;
    }

    /**
     * 获取描述文件类型
     *
     * @return 描述文件类型(debug/release)
     */
    public String getBuildType() {
        return buildType;
    }

    /**
     * 设置描述文件类型
     *
     * @param buildType 描述文件类型(debug/release)
     */
    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    /**
     * 获取描述文件包信息
     *
     * @return 描述文件包信息
     */
    public BundleInfo getBundleInfo() {
        return bundleInfo;
    }

    /**
     * 设置描述文件包信息
     *
     * @param bundleInfo 描述文件包信息
     */
    public void setBundleInfo(BundleInfo bundleInfo) {
        this.bundleInfo = bundleInfo;
    }

    /**
     * 获取baseAppInfo
     *
     * @return baseAppInfo
     */
    public BaseAppInfo getBaseAppInfo() {
        return baseAppInfo;
    }

    /**
     * 设置baseAppInfo
     *
     * @param baseAppInfo baseAppInfo
     */
    public void setBaseAppInfo(BaseAppInfo baseAppInfo) {
        this.baseAppInfo = baseAppInfo;
    }

    /**
     * 获取描述文件权限申请信息
     *
     * @return 描述文件权限申请信息
     */
    public Permissions getPermissions() {
        return permissions;
    }

    /**
     * 设置描述文件权限申请信息
     *
     * @param permissions 描述文件权限申请信息
     */
    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    /**
     * 获取debug设备信息
     *
     * @return debug设备信息
     */
    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    /**
     * 设置debug设备信息
     *
     * @param debugInfo debug设备信息
     */
    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    /**
     * 获取签名者
     *
     * @return 签名者
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * 设置签名者
     *
     * @param issuer 签名者
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * 获取访问控制列表
     *
     * @return 访问控制列表
     */
    public AccessControlList getAccessControlList() {
        return accessControlList;
    }

    /**
     * 设置访问控制列表
     *
     * @param accessControlList 访问控制列表
     */
    public void setAccessControlList(AccessControlList accessControlList) {
        this.accessControlList = accessControlList;
    }

    /**
     * 获取应用特权能力
     *
     * @return 应用特权能力
     */
    public List<String> getAppPrivilegeCapabilities() {
        // Returns the stored list itself, so changes made by a caller alter this profile.
        return appPrivilegeCapabilities;
    }

    /**
     * 设置应用特权能力
     *
     * @param appPrivilegeCapabilities 应用特权能力
     */
    public void setAppPrivilegeCapabilities(List<String> appPrivilegeCapabilities) {
        this.appPrivilegeCapabilities = appPrivilegeCapabilities;
    }

    /**
     * 获取应用需要服务能力列表
     *
     * @return 应用需要服务能力列表
     */
    public JsonObject getAppServicesCapabilities() {
        return appServicesCapabilities;
    }

    /**
     * 设置应用需要服务能力列表
     *
     * @param appServicesCapabilities 应用需要服务能力
     */
    public void setAppServicesCapabilities(JsonObject appServicesCapabilities) {
        this.appServicesCapabilities = appServicesCapabilities;
    }

}

/*
 * Models the bundle section of a provision, which Gson maps to JSON keys such as "bundle-name" and
 * "apl". enforceValid() requires a developer id, the certificate that matches the build type, and
 * a bundle name. It then checks the app feature and the ability privilege level against the lists
 * held by the shared FieldConstraint instance. Those lists come from a classpath config file when
 * it loads and from built-in defaults otherwise, so the accepted values can differ from the
 * constants declared here.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.exception.ProvisionFormatException;

import java.util.List;

/**
 * The type Bundle info
 *
 */
public class BundleInfo {
    /**
     * Allowed values for appFeature. The system-app value is the default the internal generators
     * fill in, and both values are in FieldConstraint's built-in list.
     */
    public static final String APP_FEATURE_HOS_SYSTEM_APP = "hos_system_app";
    public static final String APP_FEATURE_HOS_NORMAL_APP = "hos_normal_app";

    /**
     * Allowed values for abilityPrivilegeLevel, the same as FieldConstraint's built-in list.
     */
    public static final String ABILITY_PRIVILEGE_LEVEL_NORMAL = "normal";
    public static final String ABILITY_PRIVILEGE_LEVEL_SYSTEM_BASIC = "system_basic";
    public static final String ABILITY_PRIVILEGE_LEVEL_SYSTEM_CORE = "system_core";

    @SerializedName("developer-id")
    private String developerId;

    /**
     * Both certificates are stored as strings, and the build type passed to enforceValid() decides
     * which one must be set.
     */
    @SerializedName("distribution-certificate")
    private String distCert;

    @SerializedName("development-certificate")
    private String devCert;
    @SerializedName("bundle-name")
    private String bundleName;

    @SerializedName("apl")
    private String abilityPrivilegeLevel;

    @SerializedName("app-feature")
    private String appFeature;

    @SerializedName("data-group-ids")
    private List<String> dataGroupIds;

    @SerializedName("app-identifier")
    private String appIdentifier;

    public String getDeveloperId() {
        return developerId;
    }

    public void setDeveloperId(String developerId) {
        this.developerId = developerId;
    }

    public String getDistCert() {
        return distCert;
    }

    public void setDistCert(String distCert) {
        this.distCert = distCert;
    }

    public String getDevCert() {
        return devCert;
    }

    public void setDevCert(String devCert) {
        this.devCert = devCert;
    }

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getAbilityPrivilegeLevel() {
        return abilityPrivilegeLevel;
    }

    public void setAbilityPrivilegeLevel(String abilityPrivilegeLevel) {
        this.abilityPrivilegeLevel = abilityPrivilegeLevel;
    }

    public String getAppFeature() {
        return appFeature;
    }

    public void setAppFeature(String appFeature) {
        this.appFeature = appFeature;
    }

    public List<String> getDataGroupIds() {
        return dataGroupIds;
    }

    public void setDataGroupIds(List<String> dataGroupIds) {
        this.dataGroupIds = dataGroupIds;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    /**
     * The checks run in a fixed order and throw on the first failure; a bundle missing both
     * developerId and bundleName reports only developerId.
     */
    public void enforceValid(String buildType) throws ProvisionFormatException {
        if (developerId == null) {
            throw new ProvisionFormatException("Require developerId in bundleInfo!");
        }
        // Any build type for which Provision.isBuildTypeRelease returns false takes the debug
        // branch and needs devCert instead of distCert.
        if (Provision.isBuildTypeRelease(buildType)) {
            if (distCert == null) {
                throw new ProvisionFormatException("Require distribution cert in release build in bundleInfo!");
            }
        } else {
            if (devCert == null) {
                throw new ProvisionFormatException("Require development cert in debug build in bundleInfo!");
            }
        }

        if (bundleName == null) {
            throw new ProvisionFormatException("Require bundleName in bundleInfo!");
        }

        // The lookup is an exact, case-sensitive list match, so "HOS_SYSTEM_APP" fails; the error
        // message lists the accepted values.
        if (appFeature == null || !isAppFeatureValid(appFeature)) {
            throw new ProvisionFormatException("Require appFeature be " + FieldConstraint.getInstance().getAppFeatureConstraints().toString() + ",curr is: "
                    + appFeature + " in bundleInfo!");
        }

        // A null level fails before the lookup. With the built-in list, "system_core" passes and
        // "core" does not.
        if (abilityPrivilegeLevel == null || !isAbilityPrivilegeLevelValid(abilityPrivilegeLevel)) {
            throw new ProvisionFormatException("Require abilityPrivilegeLevel be " + FieldConstraint.getInstance().getAbilityPrivilegeLevelConstraints().toString()
                    + ",curr is: " + abilityPrivilegeLevel + " in bundleInfo!");
        }
    }

    /**
     * Both helpers read FieldConstraint.getInstance() at call time, and the first such call loads
     * the constraints.
     */
    private boolean isAppFeatureValid(String appFeature) {
        return FieldConstraint.getInstance().isAppFeatureValid(appFeature);
    }

    private boolean isAbilityPrivilegeLevelValid(String abilityPrivilegeLevel) {
        return FieldConstraint.getInstance().isAbilityPrivilegeLevelValid(abilityPrivilegeLevel);
    }
}

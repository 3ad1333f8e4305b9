/*
 * Holds the allowed values for build type, distribution type, app feature, device id type and
 * ability privilege level, and answers membership checks against them. A holder class creates one
 * shared instance lazily on the first getInstance() call. That instance is parsed with Gson from
 * the classpath resource fieldConstraints.json. If loading throws FieldConstraintException, the
 * lists filled by the constructor are used instead. The is...Valid methods are plain list lookups
 * called by model checks such as BundleInfo.enforceValid().
 */
package com.huawei.provision.lib.model;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.exception.FieldConstraintException;
import com.huawei.provision.lib.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FieldConstraint {

    /**
     * Each list maps to a key in fieldConstraints.json, and a key present in the file replaces the
     * whole default list rather than adding to it.
     */
    @SerializedName("build-type-constraints")
    private List<String> buildTypeConstraints;

    @SerializedName("distribution-type-constraints")
    private List<String> distTypeConstraints;

    @SerializedName("app-feature-constraints")
    private List<String> appFeatureConstraints;

    @SerializedName("device-id-type-constraints")
    private List<String> deviceIdTypeConstraints;

    @SerializedName("ability-privilege-level-constraints")
    private List<String> abilityPrivilegeLevelConstraints;

    /**
     * These defaults apply when the config cannot be loaded. Because Gson builds the object
     * through this no-arg constructor, keys missing from the file also keep these lists.
     */
    public FieldConstraint() {
        buildTypeConstraints = new ArrayList<>();
        buildTypeConstraints.add(Provision.BUILD_TYPE_RELEASE);
        buildTypeConstraints.add(Provision.BUILD_TYPE_DEBUG);

        distTypeConstraints = new ArrayList<>();
        distTypeConstraints.add(Provision.DISTRIBUTION_TYPE_APP_GALLERY);
        distTypeConstraints.add(Provision.DISTRIBUTION_TYPE_ENTERPRISE);
        distTypeConstraints.add(Provision.DISTRIBUTION_TYPE_OS_INTEGRATION);
        distTypeConstraints.add("crowdtesting");
        distTypeConstraints.add("enterprise_mdm");
        distTypeConstraints.add("enterprise_normal");

        appFeatureConstraints = new ArrayList<>();
        appFeatureConstraints.add(BundleInfo.APP_FEATURE_HOS_SYSTEM_APP);
        appFeatureConstraints.add(BundleInfo.APP_FEATURE_HOS_NORMAL_APP);
        appFeatureConstraints.add("ohos_platform_app");

        deviceIdTypeConstraints = new ArrayList<>();
        deviceIdTypeConstraints.add("sn");
        deviceIdTypeConstraints.add("udid");

        abilityPrivilegeLevelConstraints = new ArrayList<>();
        abilityPrivilegeLevelConstraints.add(BundleInfo.ABILITY_PRIVILEGE_LEVEL_NORMAL);
        abilityPrivilegeLevelConstraints.add(BundleInfo.ABILITY_PRIVILEGE_LEVEL_SYSTEM_BASIC);
        abilityPrivilegeLevelConstraints.add(BundleInfo.ABILITY_PRIVILEGE_LEVEL_SYSTEM_CORE);
    }

    /**
     * The getters return the live lists, not copies. A caller that changes one changes what every
     * later check on the shared instance accepts.
     */
    public List<String> getBuildTypeConstraints() {
        return buildTypeConstraints;
    }

    public List<String> getDistTypeConstraints() {
        return distTypeConstraints;
    }

    public List<String> getAppFeatureConstraints() {
        return appFeatureConstraints;
    }

    public List<String> getDeviceIdTypeConstraints() {
        return deviceIdTypeConstraints;
    }

    public List<String> getAbilityPrivilegeLevelConstraints() {
        return abilityPrivilegeLevelConstraints;
    }

    /**
     * Reads the resource as UTF-8 through this class's class loader and parses it into a new
     * instance. Each read or parse failure becomes a FieldConstraintException, and the finally
     * block closes the stream on every path.
     */
    private static FieldConstraint getConstraints() throws FieldConstraintException {
        InputStream configInputStream = null;
        try {
            configInputStream = FieldConstraint.class.getClassLoader().getResourceAsStream("fieldConstraints.json");
            // getResourceAsStream reports a missing resource by returning null, not by throwing,
            // so null is checked explicitly.
            if (configInputStream == null) {
                throw new FieldConstraintException("DefaultConfig not found!");
            }
            String content = new String(Utils.readFully(configInputStream), StandardCharsets.UTF_8);
            return Utils.GSON.fromJson(content, FieldConstraint.class);
        } catch (FileNotFoundException ignore) {
            throw new FieldConstraintException("Failed to find config file!");
        } catch (IOException e) {
            throw new FieldConstraintException("Failed to read config file: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            throw new FieldConstraintException("Bad config format: " + e.getMessage());
        } finally {
            Utils.closeQuietly(configInputStream);
        }
    }

    /**
     * Lookups use List.contains, so matching is exact and case-sensitive, and null is accepted
     * only if a list contains null.
     */
    public boolean isAppFeatureValid(String appFeature) {
        return appFeatureConstraints.contains(appFeature);
    }

    public boolean isBuildTypeValid(String buildType) {
        return buildTypeConstraints.contains(buildType);
    }

    public boolean isAppDistTypeValid(String appDistType) {
        return distTypeConstraints.contains(appDistType);
    }

    public boolean isDeviceIdTypeValid(String deviceIdType) {
        return deviceIdTypeConstraints.contains(deviceIdType);
    }

    public boolean isAbilityPrivilegeLevelValid(String abilityPrivilegeLevel) {
        return abilityPrivilegeLevelConstraints.contains(abilityPrivilegeLevel);
    }

    /**
     * The JVM runs this static block once, when getInstance() first touches the holder. Class
     * initialization is synchronized, so concurrent first calls still load only once.
     */
    private static class FieldConstraintHolder {
        static FieldConstraint instance;

        static {
            try {
                instance = getConstraints();
            } catch (FieldConstraintException e) {
                // Only FieldConstraintException triggers this fallback, and loading is not retried
                // because the static block never runs again.
                instance = new FieldConstraint();
            }
        }
    }

    public static FieldConstraint getInstance() {
        return FieldConstraintHolder.instance;
    }

}

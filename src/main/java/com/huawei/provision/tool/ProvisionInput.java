/*
 * Data classes that Gson fills from provisioning input JSON, with each field bound to a hyphenated
 * JSON key. BaseInput holds the keys common to every input, and four subclasses add the keys of
 * the debug and release variants of the app gallery and pki internal inputs. The three string
 * constants name these input types. Beyond the field mapping, the classes only expose getters and
 * apply no checks.
 */
package com.huawei.provision.tool;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ProvisionInput tool.
 *
 */
public final class ProvisionInput {

    /**
     * Input type raw provision.
     */
    public static final String INPUT_TYPE_RAW_PROVISION = "raw_provision";

    /**
     * Input type app gallery input.
     */
    public static final String INPUT_TYPE_APP_GALLERY_INPUT = "app_gallery_input";

    /**
     * Input type pki internal input.
     */
    public static final String INPUT_TYPE_PKI_INTERNAL_INPUT = "pki_internal_input";

    /**
     * Base provision input with getters.
     *
     */
    static class BaseInput {
        @SerializedName("restricted-permissions")
        private List<String> restrictedPermissions;

        @SerializedName("restricted-capabilities")
        private List<String> restrictedCapabilities;

        @SerializedName("package-name")
        private String packageName;

        @SerializedName("package-cert")
        private String packageCert;

        @SerializedName("developer-id")
        private String developerId;

        @SerializedName("distribution-certificate")
        private String distCert;

        @SerializedName("bundle-name")
        private String bundleName;

        /**
         * A primitive int, so a missing "validity" key leaves 0, and an explicit 0 cannot be told
         * apart from an absent key.
         */
        @SerializedName("validity")
        private int validity;

        @SerializedName("allowed-acls")
        private List<String> allowedAccessControlList;

        @SerializedName("apl")
        private String abilityPrivilegeLevel;

        @SerializedName("data-group-ids")
        private List<String> dataGroupIds;

        @SerializedName("app-identifier")
        private String appIdentifier;

        @SerializedName("app-privilege-capabilities")
        private List<String> appPrivilegeCapabilities;

        /**
         * Kept as a raw JsonObject so nested content of any shape is carried through without a
         * typed model.
         */
        @SerializedName("app-services-capabilities")
        private JsonObject appServicesCapabilities;

        /**
         *  Get restrictedPermissions.
         *
         * @return restrictedPermissions.
         */
        public List<String> getRestrictedPermissions() {
            // Returns the stored list itself, not a copy, so a caller that changes it changes this
            // input; the result is null when the key was absent.
            return restrictedPermissions;
        }

        /**
         *  Get restrictedCapabilities.
         *
         * @return restrictedCapabilities.
         */
        public List<String> getRestrictedCapabilities() {
            return restrictedCapabilities;
        }

        /**
         *  Get packageName.
         *
         * @return packageName.
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         *  Get packageCert.
         *
         * @return packageCert.
         */
        public String getPackageCert() {
            return packageCert;
        }

        /**
         *  Get developerId.
         *
         * @return developerId.
         */
        public String getDeveloperId() {
            return developerId;
        }

        /**
         *  Get distCert.
         *
         * @return distCert.
         */
        public String getDistCert() {
            return distCert;
        }

        /**
         *  Get bundleName.
         *
         * @return bundleName.
         */
        public String getBundleName() {
            return bundleName;
        }

        /**
         *  Get validity.
         *
         * @return validity.
         */
        public int getValidity() {
            // Reads 0 when the JSON held no "validity" key, as the field is never given another
            // default.
            return validity;
        }

        /**
         *  Get allowedAccessControlList.
         *
         * @return allowedAccessControlList.
         */
        public List<String> getAllowedAccessControlList() {
            return allowedAccessControlList;
        }

        /**
         *  Get abilityPrivilegeLevel.
         *
         * @return abilityPrivilegeLevel.
         */
        public String getAbilityPrivilegeLevel() {
            return abilityPrivilegeLevel;
        }

        /**
         *  Get dataGroupIds.
         *
         * @return dataGroupIds.
         */
        public List<String> getDataGroupIds() {
            return dataGroupIds;
        }

        /**
         *  Get appIdentifier.
         *
         * @return appIdentifier.
         */
        public String getAppIdentifier() {
            return appIdentifier;
        }

        /**
         *  Get appPrivilegeCapabilities.
         *
         * @return appPrivilegeCapabilities.
         */
        public List<String> getAppPrivilegeCapabilities() {
            return appPrivilegeCapabilities;
        }

        /**
         *  Get appServicesCapabilities.
         *
         * @return appServicesCapabilities.
         */
        public JsonObject getAppServicesCapabilities() {
            // Returns the same JsonObject that Gson built, or null when
            // "app-services-capabilities" was missing.
            return appServicesCapabilities;
        }
    }

    /**
     * Debug variant of the app gallery input that adds the device UDID list and a development
     * certificate; Gson also fills the inherited BaseInput fields from the same JSON object.
     */
    static class AppGalleryDebugInput extends BaseInput {
        @SerializedName("udid-of-devices")
        private List<String> udidOfDevices;

        @SerializedName("development-certificate")
        private String devCert;

        /**
         *  Get udidOfDevices.
         *
         * @return udidOfDevices.
         */
        public List<String> getUdidOfDevices() {
            return udidOfDevices;
        }

        /**
         *  Get devCert.
         *
         * @return devCert.
         */
        public String getDevCert() {
            return devCert;
        }
    }

    /**
     * A separate type with no extra fields, so release input still parses into its own class while
     * reading exactly the BaseInput keys.
     */
    static class AppGalleryReleaseInput extends BaseInput {
        /* no more unique fields needed other than base fields */
    }

    /**
     * Reads the same two extra keys as AppGalleryDebugInput; the fields are declared in a
     * different order, which has no effect because Gson matches by key name, not position.
     */
    static class PkiInternalDebugInput extends BaseInput {
        @SerializedName("development-certificate")
        private String devCert;

        @SerializedName("udid-of-devices")
        private List<String> udidOfDevices;

        /**
         *  Get devCert.
         *
         * @return devCert.
         */
        public String getDevCert() {
            return devCert;
        }

        /**
         *  Get udidOfDevices.
         *
         * @return udidOfDevices.
         */
        public List<String> getUdidOfDevices() {
            return udidOfDevices;
        }
    }

    /**
     * Adds the "app-distribution-type" key, read as a plain string whose value is not checked
     * here.
     */
    static class PkiInternalReleaseInput extends BaseInput {
        @SerializedName("app-distribution-type")
        private String appDistType;

        /**
         *  Get appDistType.
         *
         * @return appDistType.
         */
        public String getAppDistType() {
            return appDistType;
        }
    }
}

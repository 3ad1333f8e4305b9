/*
 * Holds a provision's restricted permissions and capabilities as string lists, which Gson maps
 * from the hyphenated JSON keys. The setters only replace the stored list and check nothing.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The type Permissions
 *
 */
public class Permissions {
    /**
     * Gson leaves a null list out of the JSON it writes, because by default it omits null fields.
     */
    @SerializedName("restricted-permissions")
    private List<String> restrictedPermissions;

    @SerializedName("restricted-capabilities")
    private List<String> restrictedCapabilities;

    public void setRestrictedPermissions(List<String> restrictedPermissions) {
        this.restrictedPermissions = restrictedPermissions;
    }

    public void setRestrictedCapabilities(List<String> restrictedCapabilities) {
        this.restrictedCapabilities = restrictedCapabilities;
    }
}

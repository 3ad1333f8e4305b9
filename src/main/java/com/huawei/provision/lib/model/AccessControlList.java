/*
 * Holds the allowed access-control entries, which Gson reads and writes under the JSON key
 * "allowed-acls".
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The type Access control list
 *
 */
public class AccessControlList {
    /**
     * The setter stores the caller's list itself, not a copy, so later changes to that list show
     * up here and in toString().
     */
    @SerializedName("allowed-acls")
    private List<String> allowedAccessControlList;

    public List<String> getAllowedAccessControlList() {
        return allowedAccessControlList;
    }

    public void setAllowedAccessControlList(List<String> allowedAccessControlList) {
        this.allowedAccessControlList = allowedAccessControlList;
    }

    @Override
    public String toString() {
        return "AccessControlList{" +
                "allowedAccessControlList=" + allowedAccessControlList +
                '}';
    }
}

/*
 * Pairs a package name with a package certificate string, written as "package-name" and
 * "package-cert". enforceValid() treats null and empty the same way: it accepts the pair when both
 * are missing or both are present and rejects one without the other.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.exception.ProvisionFormatException;

/**
 * The type Base app info
 *
 */
public class BaseAppInfo {
    @SerializedName("package-name")
    private String packageName;

    @SerializedName("package-cert")
    private String packageCert;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageCert() {
        return packageCert;
    }

    public void setPackageCert(String packageCert) {
        this.packageCert = packageCert;
    }

    /**
     * Example: name "a" with cert "" fails the second check, while both null passes. Any two
     * non-empty strings pass, because their contents are not inspected.
     */
    public void enforceValid() throws ProvisionFormatException {
        if (!isValid(packageName) && isValid(packageCert)) {
            throw new ProvisionFormatException(
                    "Require packageName in BaseAppInfo! The package name and certificate must exist at the same time.");
        }

        if (isValid(packageName) && !isValid(packageCert)) {
            throw new ProvisionFormatException(
                    "Require packageCert in BaseAppInfo! The package name and certificate must exist at the same time.");
        }
    }

    /**
     * A string counts as present only when it is non-null and non-empty; whitespace-only text
     * still counts as present.
     */
    private boolean isValid(String info) {
        return (info != null) && !info.isEmpty();
    }

}

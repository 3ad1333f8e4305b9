/*
 * Holds a provision's validity window as two longs in seconds, which Gson maps from not-before and
 * not-after. enforceValid rejects any window whose end is not strictly after its start.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.exception.ProvisionFormatException;

/**
 * The type Validity, both bounds in seconds
 *
 */
public class Validity {
    @SerializedName("not-before")
    private long notBefore;

    @SerializedName("not-after")
    private long notAfter;

    public void setNotBefore(long notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(long notAfter) {
        this.notAfter = notAfter;
    }

    /**
     * The end must be later than the start.
     */
    public void enforceValid() throws ProvisionFormatException {
        // The check uses <=, so equal bounds also fail: not-before 100 and not-after 100 give an
        // empty window, and ProvisionRulesTest expects that to be rejected.
        if (notAfter <= notBefore) {
            throw new ProvisionFormatException("Require notAfter later than notBefore in validity, notBefore: "
                    + notBefore + ", notAfter: " + notAfter);
        }
    }
}

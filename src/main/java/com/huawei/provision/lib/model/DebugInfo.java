package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.exception.ProvisionFormatException;

import java.util.List;

/**
 * The type Debug info
 *
 */
public class DebugInfo {
    @SerializedName("device-id-type")
    private String deviceIdType;

    @SerializedName("device-ids")
    private List<String> deviceIds;

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    /**
     * The device id type must be one of FieldConstraint's device id types, and the device ids
     * must be present.
     */
    public void enforceValid() throws ProvisionFormatException {
        if (deviceIdType == null || !FieldConstraint.getInstance().isDeviceIdTypeValid(deviceIdType)) {
            throw new ProvisionFormatException("Require deviceIdType be "
                    + FieldConstraint.getInstance().getDeviceIdTypeConstraints().toString() + ",curr is: "
                    + deviceIdType + " in debugInfo!");
        }
        if (deviceIds == null) {
            throw new ProvisionFormatException("Require deviceIds in debugInfo!");
        }
    }
}

/*
 * Checked exception thrown when required fields are missing or encoding fails.
 */
package com.huawei.provision.lib.exception;

public class ProvisionFormatException extends Exception {
    private static final long serialVersionUID = 2L;

    public ProvisionFormatException(String msg) {
        super(msg);
    }
}

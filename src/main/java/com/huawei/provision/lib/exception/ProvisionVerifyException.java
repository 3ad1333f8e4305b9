/*
 * Checked exception carrying the verifier's message when a generated p7b fails verification.
 */
package com.huawei.provision.lib.exception;

/**
 * ProvisionVerifyException.
 *
 */
public class ProvisionVerifyException extends Exception {
    private static final long serialVersionUID = 2L;

    public ProvisionVerifyException(String msg) {
        super(msg);
    }
}

/*
 * Checked exception that carries only a message and reports a signer configuration error.
 */
package com.huawei.provision.signer;

/**
 * config exception
 */
public class SignerConfigException extends Exception {
    private static final long serialVersionUID = -2L;

    public SignerConfigException(String message) {
        super(message);
    }
}

/*
 * Checked exception that carries only a message and reports that signing failed.
 */
package com.huawei.provision.signer;

/**
 * throws if sign failed
 */
public class SignException extends Exception {
    private static final long serialVersionUID = 2L;

    public SignException(String message) {
        super(message);
    }
}

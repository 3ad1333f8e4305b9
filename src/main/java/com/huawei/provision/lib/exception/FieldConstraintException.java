/*
 * Checked exception carrying only a message; no constructor accepts a cause.
 */
package com.huawei.provision.lib.exception;

public class FieldConstraintException extends Exception {
    private static final long serialVersionUID = -2L;

    public FieldConstraintException(String message) {
        super(message);
    }
}

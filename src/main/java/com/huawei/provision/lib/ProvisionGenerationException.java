/*
 * Checked exception that carries only a message, thrown when encoding a provision or looking up
 * its algorithms fails.
 */
package com.huawei.provision.lib;

public class ProvisionGenerationException extends Exception {
    private static final long serialVersionUID = 2L;

    public ProvisionGenerationException(String message) {
        super(message);
    }
}

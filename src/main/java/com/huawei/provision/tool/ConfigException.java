/*
 * Checked exception that carries only a message and reports a configuration error in the tool
 * package.
 */
package com.huawei.provision.tool;

/**
 * config exception
 */
public class ConfigException extends Exception {
    private static final long serialVersionUID = -2L;

    public ConfigException(String message) {
        super(message);
    }
}

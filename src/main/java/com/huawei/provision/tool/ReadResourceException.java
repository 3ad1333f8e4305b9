package com.huawei.provision.tool;

/**
 * Exception occurs while reading resource in tool project
 */
public class ReadResourceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * public constructor
     *
     * @param message exception message
     */
    public ReadResourceException(String message) {
        // Unchecked, so it passes through main's catch list.
        super(message);
    }
}

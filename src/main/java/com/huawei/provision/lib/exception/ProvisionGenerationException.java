package com.huawei.provision.lib.exception;

/**
 * ProvisionGenerationException
 */
public class ProvisionGenerationException extends Exception {
    /**
     * UID=1L
     *
     */
    private static final long serialVersionUID = 1L;

    /**
     * ProvisionGenerationException
     *
     * @param msg parameter msg
     */
    public ProvisionGenerationException(String msg) {
        // Used when there is no underlying exception, for example a missing content or
        // contentSigner.
        super(msg);
    }

    /**
     * ProvisionGenerationException
     *
     * @param msg parameter msg
     * @param t cause
     */
    public ProvisionGenerationException(String msg, Throwable t) {
        // Keeps the underlying exception as the cause so its stack trace is preserved.
        super(msg, t);
    }
}

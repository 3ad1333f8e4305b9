/*
 * Carries the outcome of verifying a signed provision: a pass flag, a message, and the parsed
 * provision content. The verifier fills these in through the setters.
 */
package com.huawei.provision.lib.model;

/**
 * Result of provision verification.
 *
 */
public class VerificationResult {
    private Provision content;

    private String message;

    /**
     * A boolean field starts as false, so a result whose flag was never set reads as failed.
     */
    private boolean verifiedPassed;

    public Provision getContent() {
        return content;
    }

    public void setContent(Provision content) {
        this.content = content;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isVerifiedPassed() {
        return verifiedPassed;
    }

    public void setVerifiedPassed(boolean verifiedPassed) {
        this.verifiedPassed = verifiedPassed;
    }
}

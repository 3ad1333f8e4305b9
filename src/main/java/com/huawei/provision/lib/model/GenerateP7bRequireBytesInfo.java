/*
 * Carries three byte arrays (content, signed data and authenticated unsigned data) and copies them
 * both on the way in and on the way out.
 */
package com.huawei.provision.lib.model;

public class GenerateP7bRequireBytesInfo {
    private byte[] content;
    private byte[] signedData;
    private byte[] authenticatedUnsignedData;

    public GenerateP7bRequireBytesInfo(byte[] content, byte[] signedData, byte[] authenticatedUnsignedData) {
        // Copying here keeps later changes to the caller's arrays out of this object. Each
        // argument must be non-null, because clone() is called on it.
        this.content = content.clone();
        this.signedData = signedData.clone();
        this.authenticatedUnsignedData = authenticatedUnsignedData.clone();
    }

    public byte[] getContent() {
        // Each getter returns a fresh copy, so callers can change the result without affecting the
        // stored bytes.
        return content.clone();
    }

    public byte[] getSignedData() {
        return signedData.clone();
    }

    public byte[] getAuthenticatedUnsignedData() {
        return authenticatedUnsignedData.clone();
    }
}

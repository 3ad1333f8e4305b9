package com.huawei.provision.lib;

import com.huawei.provision.lib.model.VerificationResult;

import java.security.cert.X509Certificate;

/**
 * Interface of provision verifier, verifying PKCS7 signed provision.
 */
public interface IProvisionVerifier {
    /**
     * Verify signed provision.
     *
     * @param p7b               PKCS7 of provision, DER-encoded.
     * @param rootCaCertificate Root certificate the signer's chain is checked against, or null to check signature only.
     * @return verification result with provision content when passed.
     */
    VerificationResult verify(byte[] p7b, X509Certificate rootCaCertificate);
}

/*
 * Checks a signed provision blob and decodes its content. verify first checks every signer's
 * signature. Only when a root certificate is given does it validate the carried certificate chain
 * against it. Finally it parses the embedded content as UTF-8 JSON into a Provision. Any exception
 * along the way becomes a failed VerificationResult holding the cause's message, so verify itself
 * returns rather than throws.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.exception.ProvisionVerifyException;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;
import com.huawei.provision.lib.util.Utils;
import com.huawei.provision.lib.util.VerifierUtils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;

class ProvisionVerifierSunImpl implements IProvisionVerifier {
    @Override
    public VerificationResult verify(byte[] p7b, X509Certificate rootCaCertificate) {
        VerificationResult result = new VerificationResult();

        try {
            PKCS7 pkcs7 = verifyPKCS7(p7b);
            // A null root skips chain validation, so signatures are still checked but nothing ties
            // the signer to a given root.
            if (rootCaCertificate != null) {
                verifySignerInfos(pkcs7, rootCaCertificate);
            }
            // A JSON parse failure lands in the catch below, just like a signature failure.
            result.setContent(Utils.GSON.fromJson(new String(pkcs7.getContentInfo().getContentBytes(),
                StandardCharsets.UTF_8), Provision.class));
            result.setMessage("OK");
            result.setVerifiedPassed(true);
            return result;
        } catch (Exception e) {
            result.setMessage("Failed to verify provision" + e.getMessage());
            result.setVerifiedPassed(false);
            return result;
        }
    }

    void verifySignerInfos(PKCS7 pkcs7, X509Certificate root) throws ProvisionVerifyException {
        // Certificates carried by the provision are checked against the root
        X509Certificate[] certs = pkcs7.getCertificates();
        // A missing or empty certificate set fails outright instead of reaching the chain check.
        if (certs == null || certs.length == 0) {
            throw new ProvisionVerifyException("No certificates found in signed provision!");
        }
        List<X509Certificate> certificates = Arrays.asList(certs);
        SignerInfo[] signerInfos = pkcs7.getSignerInfos();
        try {
            // Any failure from the chain check, whatever its type, is rewrapped as
            // ProvisionVerifyException.
            VerifierUtils.verifyCertChain(certificates, root);
        } catch (Exception e) {
            throw new ProvisionVerifyException("Failed to verify certificate chain: " + e.getMessage());
        }
    }

    PKCS7 verifyPKCS7(byte[] p7b) throws ProvisionVerifyException {
        try {
            PKCS7 pkcs7 = new PKCS7(p7b);
            // verify returns only the signer infos whose signatures checked out, or null when none
            // did.
            SignerInfo[] signerInfos = pkcs7.verify();
            if (signerInfos == null || signerInfos.length == 0) {
                throw new ProvisionVerifyException("Expect at least one signer info, but was zero!");
            }
            // The counts must match so that every signer is verified. With two signers and one
            // good signature, 1 differs from 2 and the blob is rejected.
            if (signerInfos.length != pkcs7.getSignerInfos().length) {
                throw new ProvisionVerifyException("Verified signerInfo length is not matched!");
            }
            return pkcs7;
        } catch (ParsingException | NoSuchAlgorithmException | SignatureException e) {
            throw new ProvisionVerifyException("Failed to verify signed provision: " + e.getMessage());
        }
    }
}

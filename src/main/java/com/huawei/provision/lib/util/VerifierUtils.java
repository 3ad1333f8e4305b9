package com.huawei.provision.lib.util;

import com.huawei.provision.lib.exception.ProvisionVerifyException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate chain, CRL and signature checks.
 *
 */
public final class VerifierUtils {
    private VerifierUtils() {
    }

    /**
     * Verify a chain, signer first: each certificate must be in its validity period and signed by
     * the next one, the last by the root.
     *
     * @param certs certificate chain, signer first.
     * @param root  root certificate.
     * @throws ProvisionVerifyException if the chain does not verify.
     */
    public static void verifyCertChain(List<X509Certificate> certs, X509Certificate root)
            throws ProvisionVerifyException {
        if (certs == null || certs.isEmpty()) {
            throw new ProvisionVerifyException("Certificate chain is empty!");
        }
        for (int i = 0; i < certs.size(); i++) {
            final X509Certificate cert = certs.get(i);
            final PublicKey issuerKey = (i + 1 < certs.size() ? certs.get(i + 1) : root).getPublicKey();
            try {
                cert.checkValidity();
                cert.verify(issuerKey);
            } catch (GeneralSecurityException e) {
                throw new ProvisionVerifyException("Failed to verify certificate "
                        + cert.getSubjectX500Principal() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Find the signer's certificate by issuer and serial number, and verify its chain, built from
     * the given certificates, up to the root.
     *
     * @param certs  certificates holding the signer's certificate and its issuers.
     * @param issuer issuer of the signer's certificate.
     * @param serial serial number of the signer's certificate.
     * @param root   root certificate.
     * @throws ProvisionVerifyException if the signer's certificate is missing or its chain does not verify.
     */
    public static void verifyCertChain(List<X509Certificate> certs, X500Principal issuer, BigInteger serial,
            X509Certificate root) throws ProvisionVerifyException {
        X509Certificate cert = certs.stream()
            .filter(c -> c.getIssuerX500Principal().equals(issuer) && c.getSerialNumber().equals(serial))
            .findFirst()
            .orElseThrow(() -> new ProvisionVerifyException("No signer certificate of " + issuer + ", " + serial));
        final List<X509Certificate> chain = new ArrayList<>();
        while (cert != null && !chain.contains(cert)) {
            chain.add(cert);
            final X500Principal certIssuer = cert.getIssuerX500Principal();
            if (certIssuer.equals(root.getSubjectX500Principal())) {
                verifyCertChain(chain, root);
                return;
            }
            cert = certs.stream().filter(c -> c.getSubjectX500Principal().equals(certIssuer)).findFirst().orElse(null);
        }
        throw new ProvisionVerifyException("Certificate chain of signer does not reach root "
                + root.getSubjectX500Principal());
    }

    /**
     * Verify that no certificate of the chain is revoked.
     *
     * @param certs certificate chain.
     * @param crl   certificate revocation list.
     * @throws ProvisionVerifyException if a certificate is revoked.
     */
    public static void verifyCrl(List<X509Certificate> certs, X509CRL crl) throws ProvisionVerifyException {
        for (X509Certificate cert : certs) {
            if (crl.isRevoked(cert)) {
                throw new ProvisionVerifyException("Certificate is revoked: " + cert.getSubjectX500Principal());
            }
        }
    }

    /**
     * Verify signature over data with the certificate's key.
     *
     * @param cert      certificate of signer.
     * @param signature signature.
     * @param data      signed data.
     * @param signAlg   signature algorithm, such as SHA256withECDSA.
     * @throws ProvisionVerifyException if the signature does not match.
     */
    public static void verifySignature(X509Certificate cert, byte[] signature, byte[] data, String signAlg)
            throws ProvisionVerifyException {
        try {
            final Signature verifier = Signature.getInstance(signAlg);
            verifier.initVerify(cert);
            verifier.update(data);
            if (!verifier.verify(signature)) {
                throw new ProvisionVerifyException("Signature does not match data!");
            }
        } catch (GeneralSecurityException e) {
            throw new ProvisionVerifyException("Failed to verify signature: " + e.getMessage());
        }
    }
}

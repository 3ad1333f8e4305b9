package com.huawei.provision.lib;

import java.io.OutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Interface of provision signer, signing the bytes written to its output stream.
 */
public interface IProvisionSigner {
    /**
     * Get certificates of signer, the signing certificate first.
     *
     * @return certificate chain of signer.
     */
    List<X509Certificate> getCertificates();

    /**
     * Get certificate revocation lists of signer.
     *
     * @return certificate revocation lists.
     */
    List<X509CRL> getCrls();

    /**
     * Get signature algorithm identifier.
     *
     * @return signature algorithm identifier.
     */
    AlgorithmIdentifier getAlgorithmIdentifier();

    /**
     * Get output stream that the data to be signed is written to.
     *
     * @return output stream of data to be signed.
     */
    OutputStream getOutputStream();

    /**
     * Sign the data written to the output stream.
     *
     * @return signature of the data.
     */
    byte[] getSignature();
}

package com.huawei.provision.lib;

import com.huawei.provision.lib.exception.ProvisionGenerationException;
import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Interface of provision generator, processing provision to PKCS7 byte array.
 */
public interface IProvisionGenerator {
    /**
     * Get authenticated unsigned data for PKCS block, when using external or HSM signer.
     *
     * @param contentDigest Content digest.
     * @return authenticated unsigned data.
     * @throws ProvisionGenerationException If failed to get authenticated unsigned data.
     */
    byte[] getAuthenticatedUnsignedData(byte[] contentDigest) throws ProvisionGenerationException;

    /**
     * Generate PKCS7 block, when using external or HSM signer.
     *
     * @param crls                 Certificate revocation list.
     * @param generateP7bRequireBytesInfo byte array information required to generate p7b.
     * @param digestAlgorithmName  Content digest algorithm name.
     * @param signAlgorithmName    Signature algorithm name.
     * @param signerCertificates   Certificates of signer.
     * @return PKCS7 of content, DER-encoded.
     * @throws ProvisionGenerationException If failed to generate PKCS7 block.
     */
    byte[] generateP7b(GenerateP7bRequireBytesInfo generateP7bRequireBytesInfo, String digestAlgorithmName,
                       String signAlgorithmName, List<X509Certificate> signerCertificates, List<X509CRL> crls)
            throws ProvisionGenerationException;

    /**
     * Generate PKCS7 block, when using internal signer.
     *
     * @param contentBytes   Content in byte array.
     * @param provisionSigner Instance of provision signer.
     * @return PKCS7 of content, DER-encoded.
     * @throws ProvisionGenerationException If failed to generate PKCS7 block.
     */
    byte[] generateP7b(byte[] contentBytes, IProvisionSigner provisionSigner) throws ProvisionGenerationException;
}

package com.huawei.provision.lib;

import com.huawei.provision.lib.exception.ProvisionFormatException;
import com.huawei.provision.lib.exception.ProvisionGenerationException;
import com.huawei.provision.lib.exception.ProvisionVerifyException;
import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;
import com.huawei.provision.lib.model.VerificationResult;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * produce signed data.
 */
public class SignedProvisionGenerator {
    private byte[] content;
    private byte[] signedData;
    private byte[] authenticatedUnsignedData;
    private String digestAlgorithmName;
    private String signAlgorithmName;
    private List<X509Certificate> certificates;
    private List<X509CRL> crls;
    private IProvisionSigner contentSigner;

    /**
     * get authenticated unsigned data.
     *
     * @param contentDigest 摘要
     * @return authenticated unsigned data
     * @throws IllegalArgumentException invalid input.
     * @throws ProvisionGenerationException Invalid input
     */
    public static byte[] getAuthenticatedUnsignedData(byte[] contentDigest)
            throws IllegalArgumentException, ProvisionGenerationException {
        // Only null is rejected; an empty digest is passed on to the provider unchanged.
        if (contentDigest == null) {
            throw new IllegalArgumentException("Invalid input, content or content digest is null!");
        }

        // The provider name is always "BC", regardless of what generate callers choose.
        IProvisionGenerator gen = ProvisionFactory.getProvisionGenerator(ProvisionFactory.PROVIDER_BC);
        return gen.getAuthenticatedUnsignedData(contentDigest);
    }

    /**
     * set authenticated unsigned data.
     *
     * @param authenticatedUnsignedData authenticated unsigned data
     * @return {@link SignedProvisionGenerator}
     */
    public SignedProvisionGenerator setAuthenticatedUnsignedData(byte[] authenticatedUnsignedData) {
        // Stores a copy so later changes to the caller's array do not alter the output; null input
        // throws NullPointerException.
        this.authenticatedUnsignedData = authenticatedUnsignedData.clone();
        return this;
    }

    /**
     * set digest algorithm like this <code>SHA256</code>.
     *
     * @param digestAlgorithmName digest算法名称
     * @return {@link SignedProvisionGenerator}
     */
    public SignedProvisionGenerator setDigestAlgorithmName(String digestAlgorithmName) {
        this.digestAlgorithmName = digestAlgorithmName;
        return this;
    }

    /**
     * set sign algorithm like this <code>SHA256/SM2</code>.
     *
     * @param signAlgorithmName 签名算法名称
     * @return {@link SignedProvisionGenerator}
     */
    public SignedProvisionGenerator setSignAlgorithmName(String signAlgorithmName) {
        this.signAlgorithmName = signAlgorithmName;
        return this;
    }

    /**
     * set signed data.
     *
     * @param signedData signed data
     * @return {@link SignedProvisionGenerator}
     */
    public SignedProvisionGenerator setSignedData(byte[] signedData) {
        // Stores a copy, as with the other byte-array setters; null input throws
        // NullPointerException.
        this.signedData = signedData.clone();
        return this;
    }

    /**
     * set certificates.
     *
     * @param certificates 证书链
     * @return {@link SignedProvisionGenerator}
     */
    public SignedProvisionGenerator setCertificates(List<X509Certificate> certificates) {
        // Kept by reference, so changes to the list before generate() show up in the p7b.
        this.certificates = certificates;
        return this;
    }

    /**
     * Optional: generate() never checks it, and null is passed straight to the generator.
     */
    public SignedProvisionGenerator setCrls(List<X509CRL> crls) {
        this.crls = crls;
        return this;
    }

    /**
     * set signer to sign content.
     *
     * @param contentSigner 签名器 {@link IProvisionSigner}
     * @return {@link SignedProvisionGenerator}
     */
    public SignedProvisionGenerator setProvisionSigner(IProvisionSigner contentSigner) {
        // Read only by the three-argument generateInner; the generate() overloads ignore it.
        this.contentSigner = contentSigner;
        return this;
    }

    /**
     * set content to be signed.
     *
     * @param content 被签名内容
     * @return {@link SignedProvisionGenerator}
     */
    public SignedProvisionGenerator setContent(byte[] content) {
        // Stores a copy; null input throws NullPointerException.
        this.content = content.clone();
        return this;
    }

    /**
     * generate signed data, verifying it by default.
     *
     * @return p7b data
     * @throws ProvisionVerifyException                 验签失败
     * @throws ProvisionGenerationException             生成p7b失败
     * @throws ProvisionFormatException 缺少必需的字段
     */
    public byte[] generate() throws ProvisionVerifyException, ProvisionGenerationException, ProvisionFormatException {
        // Verifies with a null root certificate, which is handed to the verifier as is.
        return generate(true, null);
    }

    /**
     * generate signed data.
     *
     * @param shouldVerify 是否验签
     * @return p7b data
     * @throws ProvisionVerifyException                 {@link ProvisionVerifyException 验签失败} only if shouldVerify is true
     * @throws ProvisionGenerationException             {@link ProvisionGenerationException 生成p7b失败}
     * @throws ProvisionFormatException {@link ProvisionFormatException 缺少必需的字段}
     */
    public byte[] generate(boolean shouldVerify) throws ProvisionVerifyException, ProvisionGenerationException, ProvisionFormatException {
        return generate(shouldVerify, null);
    }

    /**
     * generate signed data.
     *
     * @param shouldVerify     应该校验
     * @param rootCaCertificate 校验用证书
     * @return p7b data
     * @throws ProvisionVerifyException                 {@link ProvisionVerifyException 验签失败} only if shouldVerify is true
     * @throws ProvisionGenerationException             {@link ProvisionGenerationException 生成p7b失败}
     * @throws ProvisionFormatException {@link ProvisionFormatException 缺少必需的字段}
     */
    public byte[] generate(boolean shouldVerify, X509Certificate rootCaCertificate) throws ProvisionVerifyException, ProvisionGenerationException, ProvisionFormatException {
        // Checks run in this order, so only the first missing field is reported. An empty
        // certificate list is rejected the same way as null. contentSigner is not required on this
        // path.
        if (content == null) {
            throw new ProvisionFormatException("content is required!");
        } else if (this.authenticatedUnsignedData == null) {
            throw new ProvisionFormatException("authenticatedUnsignedData is required!");
        } else if (this.digestAlgorithmName == null) {
            throw new ProvisionFormatException("digestAlgorithmName is required!");
        } else if (this.signAlgorithmName == null) {
            throw new ProvisionFormatException("signAlgorithmName is required!");
        } else if (this.signedData == null) {
            throw new ProvisionFormatException("signedData is required!");
        } else if (this.certificates != null && !this.certificates.isEmpty()) {
            // This path always builds from pre-signed data with the BC provider.
            return this.generateInner(shouldVerify, rootCaCertificate, ProvisionFactory.PROVIDER_BC, false);
        } else {
            throw new ProvisionFormatException("certificates is required!");
        }
    }

    /**
     * generate signed data with the content signer.
     *
     * @param shouldVerify    应该校验
     * @param rootCaCertificate 校验用证书
     * @param providerName      提供商名称
     * @return p7b data
     * @throws ProvisionGenerationException             {@link ProvisionGenerationException 生成p7b失败}
     * @throws ProvisionVerifyException                 {@link ProvisionVerifyException 验签失败} only if shouldVerify is true
     */
    public byte[] generateInner(boolean shouldVerify, X509Certificate rootCaCertificate, String providerName) throws ProvisionGenerationException, ProvisionVerifyException {
        // Requires only content and contentSigner. It reports missing fields as
        // ProvisionGenerationException, not ProvisionFormatException.
        if (content == null) {
            throw new ProvisionGenerationException("content is required!");
        } else if (contentSigner == null) {
            throw new ProvisionGenerationException("contentSigner is required!");
        } else {
            return generateInner(shouldVerify, rootCaCertificate, providerName, true);
        }
    }

    /**
     * build the p7b either with the content signer or with the given signed data, then optionally verify it.
     *
     * @param shouldVerify   应该校验
     * @param rootCaCert    校验用证书
     * @param providerName     提供商名称
     * @param isUseContentSigner 是否使用内容签名者
     * @return p7b data
     * @throws ProvisionGenerationException             {@link ProvisionGenerationException 生成p7b失败}
     * @throws ProvisionVerifyException                 {@link ProvisionVerifyException 验签失败} only if shouldVerify is true
     */
    private byte[] generateInner(boolean shouldVerify, X509Certificate rootCaCert, String providerName, boolean isUseContentSigner) throws ProvisionGenerationException, ProvisionVerifyException {
        IProvisionGenerator gen = ProvisionFactory.getProvisionGenerator(providerName);
        byte[] p7b;
        if (isUseContentSigner) {
            // Signer path: signedData, the algorithm names, the certificates and the crls are all
            // ignored.
            p7b = gen.generateP7b(content, this.contentSigner);
        } else {
            // Constructor argument order is content, signedData, authenticatedUnsignedData.
            GenerateP7bRequireBytesInfo generateP7bRequireBytesInfo = new GenerateP7bRequireBytesInfo(content, signedData, authenticatedUnsignedData);
            p7b = gen.generateP7b(generateP7bRequireBytesInfo, digestAlgorithmName, signAlgorithmName, this.certificates, this.crls);
        }
        // Verification runs on the bytes just produced. A failure throws, so unverified data is
        // never returned when shouldVerify is true.
        if (shouldVerify) {
            IProvisionVerifier verifier = ProvisionFactory.getProvisionVerifier(providerName);
            // rootCaCert may be null when called through the shorter generate overloads.
            VerificationResult verificationResult = verifier.verify(p7b, rootCaCert);
            if (!verificationResult.isVerifiedPassed()) {
                throw new ProvisionVerifyException(verificationResult.getMessage());
            }
        }
        return p7b;
    }
}

/*
 * Signs data through a remote service. Callers first write the bytes to sign into the stream from
 * getOutputStream. getSignature then builds the request from those bytes and the password, posts
 * it through NetSigner with up to three attempts, decodes the reply and checks it against the
 * configured root certificate. It keeps the checked reply, and getCertificates and getCrls read
 * it, so they give results only after getSignature has succeeded. Instances come only from
 * Builder, which checks the config and params first.
 */
package com.huawei.provision.signer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.IProvisionSigner;
import com.huawei.provision.lib.exception.ProvisionFormatException;
import com.huawei.provision.lib.exception.ProvisionVerifyException;
import com.huawei.provision.lib.util.Utils;
import com.huawei.provision.lib.util.VerifierUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * 签名证书签名类，持有签名{@link ByteArrayOutputStream}作为签名输出流输出签名信息
 *
 */
public class ProvisionSigner implements IProvisionSigner {
    private static final Logger LOG = LogManager.getLogger(ProvisionSigner.class);

    /**
     * This counts total attempts, not extra retries: the service is called at most three times.
     */
    private static final int MAX_RETRY_TIME = 3;

    /**
     * Holds the data to sign. Its contents are read twice, once for the request and again when
     * checking the reply, so nothing should be written to it once getSignature has started.
     */
    private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    private AlgorithmIdentifier sigAlgId;

    private SignerConfig config;

    private SignerParams params;

    private Response response;

    private ProvisionSigner(SignerConfig signConfig, SignerParams params) {
        // The algorithm name is turned into its ASN.1 identifier once, here. The same name is also
        // sent to the service and used when checking the returned signature.
        this.sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signConfig.getSignAlg());
        this.config = signConfig;
        this.params = params;
    }

    /**
     * 签名器参数配置
     *
     * @return 获取{@link SignerConfig}类
     */
    public SignerConfig getSignerConfig() {
        return config;
    }

    @Override
    public List<X509Certificate> getCertificates() {
        // Reads the reply cached by the last successful getSignature call.
        return response.data.certsRaw;
    }

    @Override
    public List<X509CRL> getCrls() {
        // With no CRL in the reply this returns a new empty list; otherwise it returns a
        // fixed-size list holding the single CRL.
        return response.data.crlRaw == null ? new ArrayList<X509CRL>() : Arrays.asList(response.data.crlRaw);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return this.sigAlgId;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * 获取签名信息，分两步：
     * （1）参数打包：domainUser-域用户名；passwordDigest-密码摘要；encryptedPassword-加密后的密码；
     *     subjectName-证书主题； signAlg-签名算法； unsignedData-待签名数据；
     * （2）签名服务请求并验证返回结果；
     *
     * @return 签名后的字节数组
     */
    @Override
    public byte[] getSignature() {
        try {
            Map<String, Object> requestParams = generateRequestParams(params);
            response = getVerifiedSign(requestParams);
            // The reply is stored in the field before the bytes are returned, so later certificate
            // and CRL calls refer to this same signature.
            return response.data.signedDataBytes;
        } catch (SignatureException e) {
            // The checked SignatureException is rethrown as an unchecked IllegalStateException,
            // keeping the original as its cause.
            throw new IllegalStateException("Failed to get signature bytes: " + e.getMessage(), e);
        }
    }

    /**
     * The wrapper adds the server's message field to the data error, so a failed reply also shows
     * what the service said.
     */
    private void enforceValid(Response response) throws SignatureException {
        if (response == null) {
            throw new SignatureException("Response null!");
        }

        try {
            enforceValid(response.data);
        } catch (SignatureException e) {
            throw new SignatureException("Response data invalid: " + e.getMessage()
                + ", server message: " + response.message);
        }
    }

    /**
     * Only signedData and certchain are required. The crl field is optional and is decoded only
     * when present.
     */
    private void enforceValid(Response.Data data) throws SignatureException {
        if (data == null) {
            throw new SignatureException("Data null!");
        }
        if (data.signedDataStr == null) {
            throw new SignatureException("Data signedData null!");
        }
        if (data.certsStr == null) {
            throw new SignatureException("Data distributionCertificate null!");
        }
    }

    /**
     * 获取已验签的信息
     *
     * @see ProvisionSigner#getVerifiedSignInner(Map) ProvisionSigner#getVerifiedSignInner(Map)
     * @see NetSigner#request() NetSigner#request()
     * @return 获取验签成功的结果
     */
    private Response getVerifiedSign(Map<String, Object> requestParams) throws SignatureException {
        // Only a failed network request, which returns an empty Optional, leads to another
        // attempt. A SignatureException from a bad or unverifiable reply propagates at once. For
        // example, two network failures followed by a good reply return on the third pass, while
        // three failures throw "Failed to request!".
        int retryCount = 0;
        while (retryCount < MAX_RETRY_TIME) {
            if (retryCount > 0) {
                LOG.info("Failed! Retry times: {}", retryCount);
            }
            Optional<Response> verifiedSignResponse = getVerifiedSignInner(requestParams);
            if (verifiedSignResponse.isPresent()) {
                return verifiedSignResponse.get();
            }
            retryCount++;
        }
        throw new SignatureException("Failed to request!");
    }

    /**
     * Each attempt uses a new NetSigner, so no reply from a previous attempt is reused.
     */
    private Optional<Response> getVerifiedSignInner(Map<String, Object> requestParams) throws SignatureException {
        try {
            NetSigner netSigner = new NetSigner(config.getUrl(), requestParams);
            if (!netSigner.request()) {
                return Optional.empty();
            }
            String responseStr = netSigner.getResponse();
            LOG.info("response: {}", responseStr);
            Response signerResponse = Utils.GSON.fromJson(responseStr, Response.class);
            // This also rejects a null result from Gson, which happens when the body has no JSON
            // content.
            enforceValid(signerResponse);
            // unwrap must run before verify, because verify works on the decoded byte, certificate
            // and CRL fields that unwrap fills.
            signerResponse.data.unwrap();
            // The signature is checked against the stream's current bytes, which are the same
            // bytes sent as unsignedData. The root certificate in the config uses standard Base64,
            // while the reply fields use the URL-safe alphabet.
            signerResponse.data
                .verify(outputStream.toByteArray(),
                        Utils.generateCertificate(Base64.getDecoder().decode(config.getRootCert())),
                        config.getSignAlg());
            return Optional.of(signerResponse);
        } catch (CertificateException | CRLException e) {
            throw new SignatureException("Bad cert or crl when signing: " + e.getMessage(), e);
        } catch (ProvisionVerifyException e) {
            throw new SignatureException("Failed to verify when signing: " + e.getMessage(), e);
        }
    }

    /**
     * The map keys are the service's field names. NetSigner removes "encryptedPassword" and
     * "passwordDigest" from its log by these exact names, so renaming them would put them in the
     * log. The password is sent twice: as a SHA-256 digest and encrypted with the configured
     * public key, both in standard Base64. The data itself uses URL-safe Base64.
     */
    private Map<String, Object> generateRequestParams(SignerParams signerParams) throws SignatureException {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("domainUser", signerParams.getUserName());
        map.put("passwordDigest", Base64.getEncoder().encodeToString(
            Utils.sha256(signerParams.getPassword().getBytes(StandardCharsets.UTF_8))));
        map.put("encryptedPassword", Base64.getEncoder().encodeToString(
            encryptPassword(signerParams.getPassword().getBytes(StandardCharsets.UTF_8))));
        map.put("subjectName", config.getSubjectName());
        map.put("signAlg", config.getSignAlg());
        map.put("unsignedData", Base64.getUrlEncoder().encodeToString(outputStream.toByteArray()));
        return map;
    }

    private byte[] encryptPassword(byte[] password) throws SignatureException {
        try {
            // Adding the Bouncy Castle provider makes its algorithm and transformation names
            // available. addProvider does nothing when the provider is already installed, so
            // repeated calls do not add it twice.
            Security.addProvider(new BouncyCastleProvider());
            // encryptPk must be a standard Base64 encoding of an X.509 public key. encryptAlg must
            // name the key type for KeyFactory, and encryptTransformation must be a Cipher
            // transformation that works with that key.
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(config.getEncryptPk()));
            KeyFactory keyFactory = KeyFactory.getInstance(config.getEncryptAlg());
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
            Cipher cipherEngine = Cipher.getInstance(config.getEncryptTransformation());
            cipherEngine.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipherEngine.doFinal(password);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
            | IllegalBlockSizeException | InvalidKeySpecException
            | BadPaddingException | InvalidKeyException e) {
            throw new SignatureException("Failed to encrypt: " + e.getMessage());
        }
    }

    /**
     * 构造{@link ProvisionSigner}类的方法类
     *
     */
    public static class Builder {
        /**
         * Holds the config and params until build() checks them and creates the signer. The
         * setters return this so calls can be chained.
         */
        private SignerConfig config;
        private SignerParams params;

        /**
         * 设置签名器参数
         *
         * @param config 签名器配置
         * @return this
         */
        public Builder setConfig(SignerConfig config) {
            this.config = config;
            return this;
        }

        /**
         * 设置命令输入的签名服务参数
         *
         * @param params 签名服务参数
         * @return this
         */
        public Builder setParams(SignerParams params) {
            this.params = params;
            return this;
        }

        /**
         * 构造{@link ProvisionSigner}类
         *
         * @return ProvisionSigner
         * @throws ProvisionFormatException 描述文件格式错误异常
         * @throws SignerConfigException 签名配置错误异常
         */
        public ProvisionSigner build() throws ProvisionFormatException, SignerConfigException {
            // Missing or empty params raise ProvisionFormatException, while a bad config raises
            // SignerConfigException from SignerConfig.enforceValid.
            if (params == null || params.isEmpty()) {
                throw new ProvisionFormatException("Provision signer params is required!");
            }
            SignerConfig.enforceValid(config);
            return new ProvisionSigner(config, params);
        }
    }

    /**
     * Mirrors the service's JSON reply: a message string and a data object that is checked,
     * decoded and verified in turn.
     */
    private static class Response {

        private String message;

        private Data data;

        /**
         * 签名服务信息
         *
         */
        private static class Data {
            /**
             * The three string fields hold URL-safe Base64 exactly as received. The three fields
             * below them are filled by unwrap, not from the JSON.
             */
            @SerializedName("signedData")
            private String signedDataStr;

            @SerializedName("certchain")
            private List<String> certsStr;

            @SerializedName("crl")
            private String crlStr;

            @Expose(serialize = false, deserialize = false)
            private byte[] signedDataBytes;

            @Expose(serialize = false, deserialize = false)
            private List<X509Certificate> certsRaw;

            @Expose(serialize = false, deserialize = false)
            private X509CRL crlRaw;

            private void unwrap() throws CertificateException, CRLException {
                signedDataBytes = Base64.getUrlDecoder().decode(signedDataStr.getBytes(StandardCharsets.UTF_8));
                certsRaw = new ArrayList<X509Certificate>();
                // Certificates are decoded in the order the server lists them. verify uses the
                // first one as the signing certificate, so that order matters.
                for (String certStr : certsStr) {
                    certsRaw.add(Utils.generateCertificate(Base64.getUrlDecoder()
                        .decode(certStr.getBytes(StandardCharsets.UTF_8))));
                }
                if (crlStr != null) {
                    crlRaw = Utils.generateCrl(Base64.getUrlDecoder().decode(crlStr.getBytes(StandardCharsets.UTF_8)));
                }
            }

            /**
             * 验证签名服务发回的消息
             *
             * @param unsignedData 待签名数据
             * @param rootCa       根证书
             * @param signAlg      签名算法
             * @throws ProvisionVerifyException 验证失败异常
             */
            private void verify(byte[] unsignedData, X509Certificate rootCa, String signAlg)
                throws ProvisionVerifyException {
                // The chain is checked against the root first, then against the CRL if one was
                // sent, and only then is the signature checked with the first certificate.
                VerifierUtils.verifyCertChain(certsRaw, rootCa);
                if (crlRaw != null) {
                    VerifierUtils.verifyCrl(certsRaw, crlRaw);
                }
                VerifierUtils.verifySignature(certsRaw.get(0), signedDataBytes, unsignedData, signAlg);
            }
        }
    }
}

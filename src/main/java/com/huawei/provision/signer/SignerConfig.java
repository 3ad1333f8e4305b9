/*
 * Holds the settings for remote signing: the service URL, the certificate subject name, the
 * signature algorithm, the Base64 root certificate, and the public key, key algorithm and cipher
 * transformation used to encrypt the password. Values are set through setters. The package-private
 * enforceValid is called by ProvisionSigner.Builder.build before a signer is created, and it names
 * the first required field it finds missing. ProvisionSigner reads these values while building the
 * request, encrypting the password and checking the reply.
 */
package com.huawei.provision.signer;

/**
 * 签名器配置
 *
 */
public class SignerConfig {

    /**
     * url is the endpoint NetSigner POSTs to, and subjectName is sent to the service as is.
     */
    private String url;
    private String subjectName;
    private String signAlg;
    /**
     * rootCert is decoded with the standard Base64 decoder and used as the trust anchor when the
     * returned certificate chain is checked.
     */
    private String rootCert;
    private String encryptPk;
    private String encryptAlg;
    private String encryptTransformation;
    /**
     * p7Provider is not required by enforceValid, so it may stay null.
     */
    private String p7Provider;

    /**
     * 获取签名服务地址
     *
     * @return 地址路径
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置签名服务地址
     *
     * @param url 签名服务地址路径
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取签名主题名标记
     *
     * @return 签名主题名
     */
    public String getSubjectName() {
        return subjectName;
    }

    /**
     * 设置签名主题名
     *
     * @param subjectName 签名主题名
     */
    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * 获取签名算法
     *
     * @return 签名算法
     */
    public String getSignAlg() {
        // signAlg serves three uses: the algorithm identifier, the "signAlg" request field, and
        // the signature check on the reply.
        return signAlg;
    }

    /**
     * 设置签名算法
     *
     * @param signAlg 签名算法
     */
    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    /**
     * 获取根证书
     *
     * @return 根证书
     */
    public String getRootCert() {
        return rootCert;
    }

    /**
     * 设置根证书
     *
     * @param rootCert 根证书
     */
    public void setRootCert(String rootCert) {
        this.rootCert = rootCert;
    }

    /**
     * 获取加密公钥
     *
     * @return 加密公钥
     */
    public String getEncryptPk() {
        return encryptPk;
    }

    /**
     * 设置加密公钥
     *
     * @param encryptPk 加密公钥
     */
    public void setEncryptPk(String encryptPk) {
        this.encryptPk = encryptPk;
    }

    /**
     * 获取加密算法
     *
     * @return 加密算法
     */
    public String getEncryptAlg() {
        return encryptAlg;
    }

    /**
     * 设置加密算法
     *
     * @param encryptAlg 加密算法
     */
    public void setEncryptAlg(String encryptAlg) {
        this.encryptAlg = encryptAlg;
    }

    /**
     * 获取加密模式
     *
     * @return 加密模式
     */
    public String getEncryptTransformation() {
        return encryptTransformation;
    }

    /**
     * 设置加密模式标识
     *
     * @param encryptTransformation 加密模式标识
     */
    public void setEncryptTransformation(String encryptTransformation) {
        this.encryptTransformation = encryptTransformation;
    }

    /**
     * 获取P7 Provider
     *
     * @return P7 Provider
     */
    public String getP7Provider() {
        return p7Provider;
    }

    /**
     * 设置P7 Provider
     *
     * @param p7Provider P7 Provider
     */
    public void setP7Provider(String p7Provider) {
        this.p7Provider = p7Provider;
    }

    /**
     * Only null is rejected, so an empty string passes here. For example, url set to "" passes
     * this check and fails only when NetSigner builds the URL.
     */
    static void enforceValid(SignerConfig config) throws SignerConfigException {
        if (config == null) {
            throw new SignerConfigException("config null");
        }
        if (config.url == null) {
            throw new SignerConfigException("config url null");
        }
        if (config.subjectName == null) {
            throw new SignerConfigException("config subjectName null");
        }
        if (config.signAlg == null) {
            throw new SignerConfigException("config signAlg null");
        }
        if (config.rootCert == null) {
            throw new SignerConfigException("config rootCert null");
        }
        if (config.encryptAlg == null) {
            throw new SignerConfigException("config encryptAlg null");
        }
        if (config.encryptTransformation == null) {
            throw new SignerConfigException("config encryptTransformation null");
        }
        // encryptPk is checked last, even though it is declared before encryptAlg, so a config
        // missing both reports encryptAlg first.
        if (config.encryptPk == null) {
            throw new SignerConfigException("config encryptPk null");
        }
    }

}

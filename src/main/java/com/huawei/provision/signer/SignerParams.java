package com.huawei.provision.signer;

/**
 * Sign params
 */
public class SignerParams {
    /**
     * user name / domain account
     */
    public String userName;

    /**
     * password
     */
    public String password;

    /**
     * true if not set
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        // True only if both fields are null, so setting either one passes Builder.build's check.
        return userName == null && password == null;
    }
}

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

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

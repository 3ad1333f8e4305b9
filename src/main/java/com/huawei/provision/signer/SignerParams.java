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
     * true if user name or password is not set
     *
     * @return true if either is missing
     */
    public boolean isEmpty() {
        // Signing needs both, so a missing user name or password fails Builder.build's check.
        return userName == null || password == null;
    }
}

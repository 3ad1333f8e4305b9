/*
 * Builds the base profile through the parent generator, then marks it as a release build and
 * copies in the inherited app distribution type.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.Provision;

import java.security.cert.CertificateEncodingException;

/**
 * produce distribution profile content by passing values to its setter method.
 */
public class ReleaseProvisionContentGenerator extends ProvisionContentGenerator {
    @Override
    protected Provision generateBaseProvision() throws CertificateEncodingException {
        Provision provision = super.generateBaseProvision();
        provision.setBuildType(Provision.BUILD_TYPE_RELEASE);
        // This is null if it was never set; the app-gallery subclass fills a default later.
        provision.setAppDistType(appDistType);
        return provision;
    }
}

/*
 * Builds the UTF-8 JSON bytes of an internal provision on top of ReleaseProvisionContentGenerator.
 * Each setter stores its value in the superclass and returns this instance, so chains keep this
 * type, including setDistributionType. generate() builds the base Provision from the stored values
 * and sets a null issuer to the internal PKI issuer. It sets a null app feature to the system-app
 * feature, then validates and serializes.
 */
package com.huawei.provision.lib.internal;

import com.huawei.provision.lib.ReleaseProvisionContentGenerator;
import com.huawei.provision.lib.exception.ProvisionFormatException;
import com.huawei.provision.lib.model.BundleInfo;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.util.Utils;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * InternalDevelopmentProvisionContentGenerator
 *
 */
public class InternalDevelopmentProvisionContentGenerator extends ReleaseProvisionContentGenerator {
    /**
     * Stores the value as the superclass's app distribution type; this setter does not check the
     * value.
     */
    public InternalDevelopmentProvisionContentGenerator setDistributionType(String distributionType) {
        super.setAppDistType(distributionType);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    /**
     * generate() fills in the internal PKI issuer only when the built provision's issuer is null.
     */
    @Override
    public InternalDevelopmentProvisionContentGenerator setIssuer(String issuer) {
        super.setIssuer(issuer);
        return this;
    }

    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            final Provision provision = generateBaseProvision();
            if (provision.getIssuer() == null) {
                provision.setIssuer(Provision.ISSUER_PKI_INTERNAL);
            }
            // The default hos_system_app is in FieldConstraint's built-in app feature list.
            if (provision.getBundleInfo().getAppFeature() == null) {
                provision.getBundleInfo().setAppFeature(BundleInfo.APP_FEATURE_HOS_SYSTEM_APP);
            }
            // Runs after the defaults are applied, so the defaults are validated too, and a
            // failure stops generate() before any bytes are produced.
            Provision.enforceValid(provision);
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}

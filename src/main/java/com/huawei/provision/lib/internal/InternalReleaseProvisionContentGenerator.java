/*
 * Builds the UTF-8 JSON bytes of an internal release provision with
 * ReleaseProvisionContentGenerator as its base. Each setter stores its value in the superclass and
 * returns this instance, which keeps chained calls typed to this class. generate() reads the
 * stored values once and builds the base Provision. It replaces a null issuer and a null app
 * feature with internal defaults, then validates and serializes with Gson.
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
 * InternalReleaseProvisionContentGenerator
 *
 */
public class InternalReleaseProvisionContentGenerator extends ReleaseProvisionContentGenerator {
    /**
     * Stores the value under the superclass's app distribution type without checking it.
     */
    public InternalReleaseProvisionContentGenerator setDistributionType(String distributionType) {
        super.setAppDistType(distributionType);
        return this;
    }

    @Override
    public InternalReleaseProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    @Override
    public InternalReleaseProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    @Override
    public InternalReleaseProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    @Override
    public InternalReleaseProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    @Override
    public InternalReleaseProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    @Override
    public InternalReleaseProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    /**
     * A non-null issuer that reaches the built provision is kept by generate().
     */
    @Override
    public InternalReleaseProvisionContentGenerator setIssuer(String issuer) {
        super.setIssuer(issuer);
        return this;
    }

    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            final Provision provision = generateBaseProvision();
            // Only a null issuer is replaced; a caller's value is left as it is.
            if (provision.getIssuer() == null) {
                provision.setIssuer(Provision.ISSUER_PKI_INTERNAL);
            }
            // A null app feature becomes hos_system_app; any value the caller set is kept.
            if (provision.getBundleInfo().getAppFeature() == null) {
                provision.getBundleInfo().setAppFeature(BundleInfo.APP_FEATURE_HOS_SYSTEM_APP);
            }
            // Validation sees the defaults because it runs after them.
            Provision.enforceValid(provision);
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}

/*
 * Builds the UTF-8 JSON bytes of a debug provision for internal issuance. Each setter stores its
 * value through DebugProvisionContentGenerator and returns this instance, so a call chain keeps
 * this subclass type up to generate(). generate() reads those stored values when it is called, so
 * every setter must run before it. It then fills a missing issuer and app feature, validates the
 * result with Provision.enforceValid, and serializes it with Gson.
 */
package com.huawei.provision.lib.internal;

import com.huawei.provision.lib.DebugProvisionContentGenerator;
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
 * InternalDebugProvisionContentGenerator
 *
 */
public class InternalDebugProvisionContentGenerator extends DebugProvisionContentGenerator {
    /**
     * Like every override below, this passes the value to the superclass unchanged and only
     * narrows the return type.
     */
    @Override
    public InternalDebugProvisionContentGenerator setUdidOfDevices(List<String> udidOfDevices) {
        super.setUdidOfDevices(udidOfDevices);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setDevelopmentCertificate(X509Certificate developmentCertificate) {
        super.setDevelopmentCertificate(developmentCertificate);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setAbilityPrivilegeLevel(String abilityPrivilegeLevel) {
        super.setAbilityPrivilegeLevel(abilityPrivilegeLevel);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setAllowedAccessControlList(List<String> allowedAccessControlList) {
        super.setAllowedAccessControlList(allowedAccessControlList);
        return this;
    }

    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            // Assembled by the inherited generateBaseProvision from the stored values; a
            // CertificateEncodingException raised while building or validating is caught below.
            final Provision provision = generateBaseProvision();
            // An issuer that is already set is kept, and only a null issuer becomes the internal
            // PKI issuer. Both defaults are applied before validation, so the object that is
            // checked is the object that is serialized.
            if (provision.getIssuer() == null) {
                provision.setIssuer(Provision.ISSUER_PKI_INTERNAL);
            }
            if (provision.getBundleInfo().getAppFeature() == null) {
                provision.getBundleInfo().setAppFeature(BundleInfo.APP_FEATURE_HOS_SYSTEM_APP);
            }
            Provision.enforceValid(provision);
            // Gson takes the JSON keys from the @SerializedName annotations on the model fields;
            // for example, the bundle name is written under "bundle-name".
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}

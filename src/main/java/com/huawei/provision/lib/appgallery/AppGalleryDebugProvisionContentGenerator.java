/*
 * Produces debug profile content for app-gallery distribution. The setter overrides only pass
 * values to the debug parent. generate then takes the base profile from generateBaseProvision and
 * fills the app feature and issuer only where they are still null. It validates the result with
 * Provision.enforceValid and returns it as UTF-8 JSON bytes from the shared Utils.GSON instance.
 * The setters must be called before generate, because generate reads the state they store in the
 * parent.
 */
package com.huawei.provision.lib.appgallery;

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
 * produce app-gallery debug distribution profile content by set values through its setter methods.
 *
 * app feature defaults to <code>hos_normal_app</code> and issuer to <code>app_gallery</code> when unset.
 *
 * @see com.huawei.provision.lib.ProvisionContentGenerator
 */
public class AppGalleryDebugProvisionContentGenerator extends DebugProvisionContentGenerator {
    /**
     * Each override only delegates to the parent and narrows the return type, so a fluent chain
     * keeps this subclass type.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setUdidOfDevices(List<String> udidOfDevices) {
        super.setUdidOfDevices(udidOfDevices);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setDevelopmentCertificate(X509Certificate developmentCertificate) {
        super.setDevelopmentCertificate(developmentCertificate);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    /**
     * The three values are passed on unchanged, and the parent decides how they become validity
     * dates.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setAbilityPrivilegeLevel(String abilityPrivilegeLevel) {
        super.setAbilityPrivilegeLevel(abilityPrivilegeLevel);
        return this;
    }

    @Override
    public AppGalleryDebugProvisionContentGenerator setAllowedAccessControlList(List<String> allowedAccessControlList) {
        super.setAllowedAccessControlList(allowedAccessControlList);
        return this;
    }

    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            Provision provision = this.generateBaseProvision();
            // A default is applied only when the field is null, so a value already present in the
            // base profile is kept.
            if (provision.getBundleInfo().getAppFeature() == null) {
                provision.getBundleInfo().setAppFeature(BundleInfo.APP_FEATURE_HOS_NORMAL_APP);
            }
            if (provision.getIssuer() == null) {
                provision.setIssuer(Provision.ISSUER_APP_GALLERY);
            }
            // Validation runs after the defaults are filled, so the defaults are part of what gets
            // checked, and nothing is serialized when the check fails.
            Provision.enforceValid(provision);
            // The bytes are the unsigned profile content, which can be passed to
            // SignedProvisionGenerator.setContent.
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}

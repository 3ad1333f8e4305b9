/*
 * Produces release profile content for app-gallery distribution. The setter overrides delegate to
 * the release parent and keep this subclass as the chain type. generate takes the release base
 * profile and fills the distribution type, app feature and issuer only where they are still null.
 * It validates the result with Provision.enforceValid and serializes it to UTF-8 JSON bytes
 * through Utils.GSON.
 */
package com.huawei.provision.lib.appgallery;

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
 * produce app-gallery release distribution profile content by set values through its setter methods.
 *
 * app distribution type and issuer default to <code>app_gallery</code> and app feature to
 * <code>hos_normal_app</code> when unset.
 *
 * @see com.huawei.provision.lib.ProvisionContentGenerator
 */
public class AppGalleryReleaseProvisionContentGenerator extends ReleaseProvisionContentGenerator {
    /**
     * Every override only forwards to the parent and returns this, so chained calls stay typed as
     * this subclass.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    @Override
    public AppGalleryReleaseProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    @Override
    public AppGalleryReleaseProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    @Override
    public AppGalleryReleaseProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    @Override
    public AppGalleryReleaseProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    @Override
    public AppGalleryReleaseProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    @Override
    public AppGalleryReleaseProvisionContentGenerator setAbilityPrivilegeLevel(String abilityPrivilegeLevel) {
        super.setAbilityPrivilegeLevel(abilityPrivilegeLevel);
        return this;
    }

    @Override
    public AppGalleryReleaseProvisionContentGenerator setAllowedAccessControlList(List<String> allowedAccessControlList) {
        super.setAllowedAccessControlList(allowedAccessControlList);
        return this;
    }

    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            Provision provision = this.generateBaseProvision();
            // The release base profile has already copied appDistType, so this branch runs only
            // when no distribution type was set.
            if (provision.getAppDistType() == null) {
                provision.setAppDistType(Provision.DISTRIBUTION_TYPE_APP_GALLERY);
            }
            // App feature and issuer follow the same rule, and a value that is already present is
            // never overwritten.
            if (provision.getBundleInfo().getAppFeature() == null) {
                provision.getBundleInfo().setAppFeature(BundleInfo.APP_FEATURE_HOS_NORMAL_APP);
            }
            if (provision.getIssuer() == null) {
                provision.setIssuer(Provision.ISSUER_APP_GALLERY);
            }
            // The check runs after all three defaults, so it sees the completed profile.
            Provision.enforceValid(provision);
            // The returned bytes are the unsigned profile content.
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}

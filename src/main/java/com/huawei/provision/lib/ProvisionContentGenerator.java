/*
 * Builds a provision model from values held in mutable fields and serialises it to UTF-8 JSON
 * bytes. Callers fill the fields through chained setters, then call generate, which runs
 * generateBaseProvision, checks the result with Provision.enforceValid and encodes it with the
 * shared Gson instance. Subclasses override generateBaseProvision to extend the model before
 * validation runs. Fields left unset pass through as null or zero, except the ability privilege
 * level, which falls back to normal.
 */
package com.huawei.provision.lib;

import com.google.gson.JsonObject;
import com.huawei.provision.lib.exception.ProvisionFormatException;
import com.huawei.provision.lib.model.AccessControlList;
import com.huawei.provision.lib.model.BaseAppInfo;
import com.huawei.provision.lib.model.BundleInfo;
import com.huawei.provision.lib.model.Permissions;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.Validity;
import com.huawei.provision.lib.util.Utils;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Base class of provision generator, generate provision content in byte array, can be extend by sub-classes.
 */
public class ProvisionContentGenerator {
    protected String developerId;
    protected String bundleName;
    protected X509Certificate distributionCertificate;
    protected List<String> restrictedPermissions;
    protected List<String> restrictedCapabilities;
    protected String packageName;
    protected String packageCert;
    /**
     * Both bounds are held in seconds, not milliseconds, and are filled only by setValidity, so
     * they stay zero if it is never called.
     */
    protected long notBefore;
    protected long notAfter;
    protected String issuerName;
    protected String appFeature;
    protected String appDistType;
    protected String abilityPrivilegeLevel;
    protected List<String> allowedAccessControlList;
    protected List<String> dataGroupIds;
    protected String appIdentifier;
    protected List<String> appPrivilegeCapabilities;
    protected JsonObject appServicesCapabilities;

    /**
     * These setters return the base type, so when chaining on a subclass its own setters must be
     * called before any of these ones.
     */
    public ProvisionContentGenerator setDeveloperId(final String developerId) {
        this.developerId = developerId;
        return this;
    }

    public ProvisionContentGenerator setBundleName(final String bundleName) {
        this.bundleName = bundleName;
        return this;
    }

    public ProvisionContentGenerator setDistributionCertificate(final X509Certificate distributionCertificate) {
        this.distributionCertificate = distributionCertificate;
        return this;
    }

    public ProvisionContentGenerator setRestrictedPermissions(final List<String> restrictedPermissions) {
        this.restrictedPermissions = restrictedPermissions;
        return this;
    }

    public ProvisionContentGenerator setRestrictedCapabilities(final List<String> restrictedCapabilities) {
        this.restrictedCapabilities = restrictedCapabilities;
        return this;
    }

    public ProvisionContentGenerator setPackageName(final String packageName) {
        this.packageName = packageName;
        return this;
    }

    public ProvisionContentGenerator setPackageCert(final String packageCert) {
        this.packageCert = packageCert;
        return this;
    }

    /**
     * notBefore is given in milliseconds and truncated to whole seconds, while duration is
     * converted through timeUnit. Example: notBefore 1500 with duration 2 in TimeUnit.MINUTES
     * gives notBefore 1 and notAfter 1 + 120 = 121.
     */
    public ProvisionContentGenerator setValidity(final long notBefore, final long duration, final TimeUnit timeUnit) {
        this.notBefore = notBefore / TimeUnit.SECONDS.toMillis(1L);
        this.notAfter = this.notBefore + timeUnit.toSeconds(duration);
        return this;
    }

    public ProvisionContentGenerator setIssuer(final String issuer) {
        this.issuerName = issuer;
        return this;
    }

    public ProvisionContentGenerator setAppFeature(final String appFeature) {
        this.appFeature = appFeature;
        return this;
    }

    public ProvisionContentGenerator setAppDistType(final String appDistType) {
        this.appDistType = appDistType;
        return this;
    }

    public ProvisionContentGenerator setAbilityPrivilegeLevel(final String abilityPrivilegeLevel) {
        this.abilityPrivilegeLevel = abilityPrivilegeLevel;
        return this;
    }

    public ProvisionContentGenerator setAllowedAccessControlList(final List<String> allowedAccessControlList) {
        this.allowedAccessControlList = allowedAccessControlList;
        return this;
    }

    public ProvisionContentGenerator setDataGroupIds(final List<String> dataGroupIds) {
        this.dataGroupIds = dataGroupIds;
        return this;
    }

    public ProvisionContentGenerator setAppIdentifier(final String appIdentifier) {
        this.appIdentifier = appIdentifier;
        return this;
    }

    public ProvisionContentGenerator setAppPrivilegeCapabilities(final List<String> appPrivilegeCapabilities) {
        this.appPrivilegeCapabilities = appPrivilegeCapabilities;
        return this;
    }

    public ProvisionContentGenerator setAppServicesCapabilities(final JsonObject appServicesCapabilities) {
        this.appServicesCapabilities = appServicesCapabilities;
        return this;
    }

    /**
     * Each call builds a new Provision from the current field values, nesting bundle info, base
     * app info, permissions, access control list, privilege capabilities, validity and services
     * capabilities, and then stamps a random UUID, the fixed version code and name, and the
     * issuer.
     */
    protected Provision generateBaseProvision() throws CertificateEncodingException {
        final BundleInfo bundleInfo = new BundleInfo();
        bundleInfo.setBundleName(this.bundleName);
        bundleInfo.setDeveloperId(this.developerId);
        bundleInfo.setAppFeature(this.appFeature);
        bundleInfo.setDataGroupIds(this.dataGroupIds);
        bundleInfo.setAppIdentifier(this.appIdentifier);
        // The default is written back into the field itself, so later calls on the same generator
        // keep normal even though the caller never set it.
        if (this.abilityPrivilegeLevel == null) {
            this.abilityPrivilegeLevel = BundleInfo.ABILITY_PRIVILEGE_LEVEL_NORMAL;
        }
        bundleInfo.setAbilityPrivilegeLevel(this.abilityPrivilegeLevel);
        // Without a distribution certificate the entry stays unset instead of failing; an encoding
        // error propagates as CertificateEncodingException for generate to translate.
        if (this.distributionCertificate != null) {
            bundleInfo.setDistCert(Utils.generateCertificateInCer(this.distributionCertificate));
        }
        final Provision provision = new Provision();
        provision.setBundleInfo(bundleInfo);
        final BaseAppInfo baseAppInfo = new BaseAppInfo();
        baseAppInfo.setPackageName(this.packageName);
        baseAppInfo.setPackageCert(this.packageCert);
        provision.setBaseAppInfo(baseAppInfo);
        final Permissions permissions = new Permissions();
        permissions.setRestrictedPermissions(this.restrictedPermissions);
        permissions.setRestrictedCapabilities(this.restrictedCapabilities);
        provision.setPermissions(permissions);
        final AccessControlList accessControlList = new AccessControlList();
        accessControlList.setAllowedAccessControlList(this.allowedAccessControlList);
        provision.setAccessControlList(accessControlList);
        provision.setAppPrivilegeCapabilities(this.appPrivilegeCapabilities);
        final Validity validity = new Validity();
        validity.setNotBefore(this.notBefore);
        validity.setNotAfter(this.notAfter);
        provision.setAppServicesCapabilities(this.appServicesCapabilities);
        provision.setValidity(validity);
        // A new random UUID on each call means that generating twice from identical settings
        // yields different bytes.
        provision.setUuid(UUID.randomUUID().toString());
        provision.setVersionCode(Provision.PROVISION_VERSION_CODE);
        provision.setVersionName(Provision.PROVISION_VERSION_NAME);
        provision.setIssuer(this.issuerName);
        return provision;
    }

    /**
     * Validation runs on the finished model, including subclass additions, before any bytes are
     * produced, and a certificate encoding failure is rethrown as ProvisionFormatException with
     * the cause's message.
     */
    public byte[] generate() throws ProvisionFormatException {
        try {
            final Provision provision = this.generateBaseProvision();
            Provision.enforceValid(provision);
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (final CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}

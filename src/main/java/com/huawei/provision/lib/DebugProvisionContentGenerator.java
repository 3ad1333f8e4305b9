/*
 * Extends the base provision builder so that the produced provision is marked as a debug build,
 * optionally carrying a development certificate and a list of device ids. Callers set the extra
 * fields through its own chained setters and then call the inherited generate, which reaches the
 * override below through dynamic dispatch, so validation and JSON encoding see the debug
 * additions.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.DebugInfo;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.util.Utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Debug provision generator, set developer certificate and udid into provision content while build type is debug.
 */
public class DebugProvisionContentGenerator extends ProvisionContentGenerator {
    protected X509Certificate developmentCertificate;
    protected List<String> udidOfDevices;

    public DebugProvisionContentGenerator setDevelopmentCertificate(final X509Certificate developmentCertificate) {
        this.developmentCertificate = developmentCertificate;
        return this;
    }

    public DebugProvisionContentGenerator setUdidOfDevices(final List<String> udidOfDevices) {
        this.udidOfDevices = udidOfDevices;
        return this;
    }

    @Override
    protected Provision generateBaseProvision() throws CertificateEncodingException {
        // Starts from the fully built base provision, so every inherited field and its fresh UUID
        // are kept before the debug-only parts are added.
        final Provision baseProvision = super.generateBaseProvision();
        baseProvision.setBuildType(Provision.BUILD_TYPE_DEBUG);
        if (this.developmentCertificate != null) {
            baseProvision.getBundleInfo().setDevCert(Utils.generateCertificateInCer(this.developmentCertificate));
        }

        // A null list leaves debug info unset; an empty list still creates a debug info entry of
        // type udid with no device ids.
        if (this.udidOfDevices != null) {
            final DebugInfo debugInfo = new DebugInfo();
            debugInfo.setDeviceIdType("udid");
            debugInfo.setDeviceIds(this.udidOfDevices);
            baseProvision.setDebugInfo(debugInfo);
        }
        return baseProvision;
    }
}

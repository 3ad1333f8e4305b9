/*
 * Checks a CMS signed provision with Bouncy Castle and turns its content back into a Provision
 * model. verify first parses the bytes and checks each signer's signature against the one embedded
 * certificate that matches it. If a root certificate is given, it then validates each signer's
 * certificate chain from the embedded certificates, and finally parses the encapsulated content as
 * UTF-8 JSON. Failures raised as ProvisionVerifyException or IOException are reported in the
 * returned result instead of being thrown.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.exception.ProvisionVerifyException;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;
import com.huawei.provision.lib.util.Utils;
import com.huawei.provision.lib.util.VerifierUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

/**
 * Provision verifier using bouncy castle library.
 */
class ProvisionVerifierBcImpl implements IProvisionVerifier {
    @Override
    public VerificationResult verify(final byte[] p7b, final X509Certificate rootCaCertificate) {
        final VerificationResult result = new VerificationResult();
        try {
            final CMSSignedData cmsSignedData = verifyPKCS7(p7b);
            final Store<X509CertificateHolder> store = cmsSignedData.getCertificates();
            // A null selector matches every certificate in the store, so all embedded certificates
            // are collected.
            final Collection<X509CertificateHolder> collection = store.getMatches(null);
            final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            // A certificate that fails conversion becomes a null entry in the list that is handed
            // to the chain check.
            final List<X509Certificate> certificates = collection.stream().map(holder -> {
                try {
                    return converter.getCertificate(holder);
                } catch (final CertificateException e) {
                    return null;
                }
            }).collect(Collectors.toList());
            // Without a root certificate only the signatures are checked, and no chain is
            // validated.
            if (rootCaCertificate != null) {
                final SignerInformationStore signerInfos = cmsSignedData.getSignerInfos();
                final Collection<SignerInformation> signers = signerInfos.getSigners();
                for (final SignerInformation signer : signers) {
                    final SignerId sid = signer.getSID();
                    // Each signer is located by issuer and serial number, the identifier form the
                    // generator writes.
                    final X500Principal principal = new X500Principal(sid.getIssuer().getEncoded());
                    VerifierUtils.verifyCertChain(certificates, principal, sid.getSerialNumber(), rootCaCertificate);
                }
            }
            // The p7b must carry its content encapsulated, as the generator writes it; those bytes
            // are decoded as UTF-8 JSON into a Provision.
            result.setContent(Utils.GSON.fromJson(new String((byte[]) cmsSignedData.getSignedContent()
                    .getContent(), StandardCharsets.UTF_8), Provision.class));
            result.setMessage("OK");
            result.setVerifiedPassed(true);
            return result;
        } catch (final ProvisionVerifyException | IOException e) {
            // Failures come back through the result and are not thrown, so callers must check the
            // passed flag.
            result.setMessage("Failed to verify provision" + e.getMessage());
            result.setVerifiedPassed(false);
            return result;
        }
    }

    CMSSignedData verifyPKCS7(final byte[] p7b) throws ProvisionVerifyException {
        try {
            // Registering the provider is needed for the BC verifier used below;
            // Security.addProvider leaves things unchanged when a provider of that name is already
            // installed, so repeated calls do not stack.
            Security.addProvider(new BouncyCastleProvider());
            final CMSSignedData cmsSignedData = new CMSSignedData(p7b);
            final Store<X509CertificateHolder> store = cmsSignedData.getCertificates();
            verifySignatures(cmsSignedData, store);
            return cmsSignedData;
        } catch (final CMSException e) {
            throw new ProvisionVerifyException("Failed to verify BC signed provision: " + e.getMessage());
        }
    }

    private void verifySignatures(final CMSSignedData cmsSignedData, final Store<X509CertificateHolder> store)
            throws CMSException {
        // Every signer must match exactly one embedded certificate; zero or several matches fail
        // through OperatorCreationException, which Bouncy Castle surfaces as a CMSException.
        final boolean isVerified = cmsSignedData.verifySignatures(sid -> {
            try {
                final Selector<X509CertificateHolder> selector = new SelectorId(sid);
                final Collection<X509CertificateHolder> collection = store.getMatches(selector);
                if ((collection == null) || (collection.size() != 1)) {
                    throw new OperatorCreationException("No matched cert or more than one matched certs: " + collection);
                }
                final X509CertificateHolder cert = collection.iterator().next();
                return new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert);
            } catch (final CertificateException e) {
                throw new OperatorCreationException("Failed to verify BC signatures: " + e.getMessage());
            }
        });
        // A false result means that at least one signature did not verify; it becomes a
        // CMSException, which verifyPKCS7 turns into ProvisionVerifyException.
        if (!isVerified) {
            throw new CMSException("Signature of signed data does not match its content");
        }
    }

    /**
     * Selector matching certificates against a signer id.
     */
    private static class SelectorId implements Selector<X509CertificateHolder> {
        private final SignerId signerId;

        public SelectorId(final SignerId signerId) {
            this.signerId = signerId;
        }

        @Override
        public boolean match(final X509CertificateHolder x509CertificateHolder) {
            return this.signerId.match(x509CertificateHolder);
        }

        /**
         * Wraps a cloned signer id in a new selector when the clone is a SignerId, and otherwise
         * falls back to Object.clone.
         */
        @Override
        public Object clone() {
            final Object result = this.signerId.clone();
            if (result instanceof SignerId) {
                return new SelectorId((SignerId) result);
            }

            try {
                return super.clone();
            } catch (final CloneNotSupportedException e) {
                return new Object();
            }
        }
    }

}

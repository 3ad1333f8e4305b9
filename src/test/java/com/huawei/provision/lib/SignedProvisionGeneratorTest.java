/*
 * Tests SignedProvisionGenerator's path for signing outside the library. The test makes its own EC
 * root and signer certificates and signs the authenticated attributes itself. It then assembles
 * the PKCS7 and checks that the BC verifier accepts it against the root and returns the provision
 * content. A second test checks that generate reports each missing input by name, in a fixed
 * order.
 */
package com.huawei.provision.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.provision.lib.exception.ProvisionFormatException;
import com.huawei.provision.lib.internal.InternalReleaseProvisionContentGenerator;
import com.huawei.provision.lib.model.VerificationResult;
import com.huawei.provision.lib.util.Utils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * Signs a provision with an external signer: the test's own keys stand for the HSM.
 */
class SignedProvisionGeneratorTest {
    /**
     * One day in milliseconds; each certificate's validity runs from one day before now to one day
     * after, so checkValidity passes while the test runs.
     */
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1L);

    /**
     * Builds a v3 certificate for subject, signed by issuerKey with SHA256withECDSA. Giving the
     * subject's own private key and the same name as issuer makes a self-signed root. The serial
     * is the current time in milliseconds, so two certificates made in the same millisecond share
     * a serial.
     */
    private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey)
            throws Exception {
        final long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
            BigInteger.valueOf(now), new Date(now - DAY_MS), new Date(now + DAY_MS), new X500Name(subject),
            subjectKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    @Test
    void signsContentWithExternalSigner() throws Exception {
        // One generator with the provider's default EC parameters makes both key pairs, so root
        // and signer keys use the same curve.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        final KeyPair rootKeys = generator.generateKeyPair();
        final KeyPair signerKeys = generator.generateKeyPair();
        final X509Certificate root = certificate("CN=HSM Root", rootKeys, "CN=HSM Root", rootKeys.getPrivate());
        final X509Certificate signer = certificate("CN=HSM Signer", signerKeys, "CN=HSM Root", rootKeys.getPrivate());
        final byte[] content = new InternalReleaseProvisionContentGenerator()
            .setDistributionType("os_integration")
            .setDeveloperId("developer")
            .setBundleName("com.example.hsm")
            .setDistributionCertificate(signer)
            .setValidity(System.currentTimeMillis(), 1L, TimeUnit.DAYS)
            .generate();

        // The signature covers the authenticated attributes built from the content's SHA-256
        // digest, not the content itself. These same attribute bytes are handed to
        // setAuthenticatedUnsignedData below, so what was signed and what is embedded are
        // identical.
        final byte[] attributes = SignedProvisionGenerator.getAuthenticatedUnsignedData(Utils.sha256(content));
        final Signature hsm = Signature.getInstance("SHA256withECDSA");
        hsm.initSign(signerKeys.getPrivate());
        hsm.update(attributes);
        // generate is given the root, and the single signer certificate is the whole chain, so the
        // signer must be issued directly by that root.
        final byte[] p7b = new SignedProvisionGenerator()
            .setContent(content)
            .setAuthenticatedUnsignedData(attributes)
            .setDigestAlgorithmName("SHA256")
            .setSignAlgorithmName("SHA256withECDSA")
            .setSignedData(hsm.sign())
            .setCertificates(Collections.singletonList(signer))
            .generate(true, root);

        // Passing the root makes the verifier check both the signature and that the signer's
        // certificate chains up to it.
        final VerificationResult result = ProvisionFactory.getProvisionVerifier(ProvisionFactory.PROVIDER_BC).verify(p7b, root);
        assertTrue(result.isVerifiedPassed(), result.getMessage());
        assertEquals("com.example.hsm", result.getContent().getBundleInfo().getBundleName());
        assertEquals("os_integration", result.getContent().getAppDistType());
    }

    @Test
    void requiresEveryFieldOfExternalSigning() {
        final SignedProvisionGenerator generator = new SignedProvisionGenerator();
        final Runnable[] setters = {
            () -> generator.setContent(new byte[]{1}),
            () -> generator.setAuthenticatedUnsignedData(new byte[]{2}),
            () -> generator.setDigestAlgorithmName("SHA256"),
            () -> generator.setSignAlgorithmName("SHA256withECDSA"),
            () -> generator.setSignedData(new byte[]{3}),
            () -> generator.setCertificates(Collections.<X509Certificate>emptyList()),
        };
        final String[] missing = {"content", "authenticatedUnsignedData", "digestAlgorithmName", "signAlgorithmName",
            "signedData", "certificates"};
        // Each round calls generate before running the next setter. Field i must therefore be the
        // one reported while fields 0 to i-1 are already set, which pins the order in which
        // generate checks its inputs.
        for (int i = 0; i < setters.length; i++) {
            assertEquals(missing[i] + " is required!", assertThrows(ProvisionFormatException.class,
                () -> generator.generate(false)).getMessage());
            setters[i].run();
        }
        // All six setters have run by now, yet the certificate list is empty, so it still counts
        // as missing and gives the same message as an unset list.
        assertEquals("certificates is required!", assertThrows(ProvisionFormatException.class,
            () -> generator.generate(false)).getMessage());
    }
}

/*
 * Produces a PKCS#7 SignedData encoding for provision content in two calls, using the JDK's
 * internal sun.security classes. The first call DER-encodes the authenticated attributes: the
 * current signing time, the data content type and the message digest. The signature given to the
 * second call must cover those bytes. The second call parses the same bytes back and packs the
 * content, signature, certificates and optional CRLs into one SignedData.
 */
package com.huawei.provision.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

class ProvisionGeneratorSunImpl implements IProvisionGenerator {
    @Override
    public byte[] getAuthenticatedUnsignedData(byte[] contentDigest) throws ProvisionGenerationException {
        try {
            // The signing time is read from the clock here, so two calls with the same digest give
            // different bytes.
            PKCS9Attributes authenticatedAttrs = new PKCS9Attributes(new PKCS9Attribute[] {
                new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
                new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, contentDigest), });
            return authenticatedAttrs.getDerEncoding();
        } catch (IOException e) {
            throw new ProvisionGenerationException("Failed to encode unsigned data: " +e.getMessage());
        }
    }

    @Override
    public byte[] generateP7b(byte[] content, byte[] signedData, byte[] authenticatedUnsignedData,
        String digestAlgorithmName, String signAlgorithmName, List<X509Certificate> certificates, List<X509CRL> crls)
        throws ProvisionGenerationException {
        try {
            // The first certificate is treated as the signer's. An empty list makes certs[0] throw
            // an unchecked ArrayIndexOutOfBoundsException, which is not wrapped here.
            X509Certificate[] certs = certificates.toArray(new X509Certificate[0]);

            // The content is embedded as an OCTET STRING of type data, so the result carries the
            // content itself and not just the signature.
            ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString,
                content));
            X500Name issuerName = X500Name.asX500Name(certs[0].getIssuerX500Principal());
            BigInteger serial = certs[0].getSerialNumber();
            // Parsing the caller's bytes back keeps the attributes byte-identical to what was
            // signed, and different bytes would make the signature fail to verify.
            PKCS9Attributes authenticatedAttrs = new PKCS9Attributes(new DerInputStream(authenticatedUnsignedData));

            // An unknown digest or signature name throws NoSuchAlgorithmException, which is
            // reported in the first catch below.
            AlgorithmId digestAlgorithmId = AlgorithmId.get(digestAlgorithmName);
            // The final null means the signer has no unauthenticated attributes.
            SignerInfo signerInfo = new SignerInfo(issuerName, serial, digestAlgorithmId,
                authenticatedAttrs, AlgorithmId.get(signAlgorithmName), signedData, null);
            PKCS7 p7 = new PKCS7(new AlgorithmId[] {digestAlgorithmId}, contentInfo, certs,
                (crls == null) ? null : crls.toArray(new X509CRL[0]), new SignerInfo[] {signerInfo});
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            p7.encodeSignedData(bos);
            return bos.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            throw new ProvisionGenerationException("Failed to find algorithm when generating signed provision : " +
                e.getMessage());
        } catch (IOException e) {
            throw new ProvisionGenerationException("Failed to generate signed provision io: " + e.getMessage());
        }
    }
}

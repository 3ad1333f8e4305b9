/*
 * Assembles CMS SignedData structures with Bouncy Castle, wrapping the provision bytes as
 * encapsulated data together with one signer info, the signer certificates and optional CRLs, and
 * DER-encodes the resulting ContentInfo. There are two routes. With an external signer, the caller
 * first obtains the DER signed attributes from getAuthenticatedUnsignedData, has them signed
 * elsewhere, and passes content, attributes and signature to the first generateP7b. With an
 * IProvisionSigner, the second generateP7b digests the content, builds the attributes, feeds them
 * to the signer and collects the signature itself. Both routes share the signer identifier,
 * attribute set and certificate and CRL set helpers.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.exception.ProvisionGenerationException;
import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Provision generator using bouncy castle library.
 */
class ProvisionGeneratorBcImpl implements IProvisionGenerator {
    @Override
    public byte[] getAuthenticatedUnsignedData(final byte[] contentDigest) throws ProvisionGenerationException {
        try {
            return generatePKCS9Attributes(contentDigest).getEncoded(ASN1Encoding.DER);
        } catch (final IOException e) {
            throw new ProvisionGenerationException(
                    "Failed to encode unsigned data: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] generateP7b(GenerateP7bRequireBytesInfo generateP7bRequireBytesInfo, final String digestAlgorithmName,
                              final String signAlgorithmName, final List<X509Certificate> signerCertificates,
                              final List<X509CRL> crls) throws ProvisionGenerationException {
        try {
            // Signature and digest identifiers are looked up independently by name, so the caller
            // must pass the same algorithms that were used to digest and sign the data.
            final AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(signAlgorithmName);
            final AlgorithmIdentifier digestAlgId = new DefaultDigestAlgorithmIdentifierFinder()
                    .find(digestAlgorithmName);

            final ASN1EncodableVector digestAlgIds = new ASN1EncodableVector();
            digestAlgIds.add(digestAlgId);

            // The attribute bytes are parsed back into a set, so they must be the DER set returned
            // by getAuthenticatedUnsignedData; the signature bytes are embedded unchanged.
            final ASN1Set signedAttr = ASN1Set.getInstance(generateP7bRequireBytesInfo.getAuthenticatedUnsignedData());
            // The first certificate is taken as the signer, so the list must begin with the
            // signing certificate and must not be empty.
            final SignerIdentifier signerIdentifier = generateSignerIdentifier(signerCertificates.get(0));
            final SignerInfo signerInfo = new SignerInfo(signerIdentifier, digestAlgId, signedAttr, sigAlgId,
                    new DEROctetString(generateP7bRequireBytesInfo.getSignedData()), null);
            final ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            signerInfos.add(signerInfo);

            // Null or empty lists become absent optional fields instead of empty sets.
            final ASN1Set crlList = createBerSetFromCrls(crls).orElse(null);
            final ASN1Set certList = createBerSetFromCerts(signerCertificates).orElse(null);

            final SignedData sd = generateSignedData(generateP7bRequireBytesInfo.getContent(), digestAlgIds, signerInfos, crlList,
                    certList);
            final ContentInfo p7b = new ContentInfo(CMSObjectIdentifiers.signedData, sd);
            return p7b.getEncoded(ASN1Encoding.DER);
        } catch (final CertificateEncodingException | IOException e) {
            throw new ProvisionGenerationException("Failed to generate PKCS7 block: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] generateP7b(final byte[] content, final IProvisionSigner provisionSigner)
            throws ProvisionGenerationException {
        try {
            final AlgorithmIdentifier sigAlgId = provisionSigner.getAlgorithmIdentifier();
            final ASN1EncodableVector digestAlgIds = new ASN1EncodableVector();
            // The digest algorithm is derived from the signer's signature algorithm, so the
            // content digest and the signature use the same hash.
            final AlgorithmIdentifier digestAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            digestAlgIds.add(digestAlgId);

            final byte[] digest = getContentDigest(content, digestAlgId);
            // As CMS requires when signed attributes are present, the signer signs the DER
            // encoding of the attribute set, which holds the content digest, and not the raw
            // content.
            final ASN1Set signedAttr = generatePKCS9Attributes(digest);
            provisionSigner.getOutputStream().write(signedAttr.getEncoded(ASN1Encoding.DER));

            // The signature is read only after the attributes have been written to the signer's
            // stream; reading it earlier would sign nothing.
            final byte[] signature = provisionSigner.getSignature();
            final List<X509Certificate> certificates = provisionSigner.getCertificates();
            final SignerIdentifier signerIdentifier = generateSignerIdentifier(certificates.get(0));
            final SignerInfo signerInfo = new SignerInfo(signerIdentifier, digestAlgId, signedAttr, sigAlgId,
                    new DEROctetString(signature), null);
            final ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            signerInfos.add(signerInfo);

            final ASN1Set certList = createBerSetFromCerts(certificates).orElse(null);
            final List<X509CRL> crls = provisionSigner.getCrls();
            final ASN1Set crlList = createBerSetFromCrls(crls).orElse(null);

            final SignedData sd = generateSignedData(content, digestAlgIds, signerInfos, crlList, certList);
            final ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, sd);
            return contentInfo.getEncoded(ASN1Encoding.DER);
        } catch (final CertificateEncodingException | IOException | OperatorCreationException e) {
            throw new ProvisionGenerationException("Failed to generate PKCS7 block: " + e.getMessage(), e);
        }
    }

    /**
     * Encapsulates the content as id-data inside the SignedData, so the p7b carries the provision
     * itself; null certificate or CRL sets leave those optional fields out.
     */
    private SignedData generateSignedData(final byte[] content, final ASN1EncodableVector digestAlgIds,
                                          final ASN1EncodableVector signerInfos, final ASN1Set crlList,
                                          final ASN1Set certList) {
        final ContentInfo encapContentInfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content));
        return new SignedData(
                new DERSet(digestAlgIds),
                encapContentInfo,
                certList,
                crlList,
                new DERSet(signerInfos));
    }

    /**
     * Identifies the signer by the issuer name and serial number of its certificate, which is the
     * form the verifier matches against the embedded certificates.
     */
    private SignerIdentifier generateSignerIdentifier(final X509Certificate certificate)
            throws CertificateEncodingException {
        return new SignerIdentifier(new IssuerAndSerialNumber(new JcaX509CertificateHolder(certificate)
                .toASN1Structure()));
    }

    /**
     * Streams the whole content through a JCA digest calculator chosen by the identifier and
     * returns the final hash.
     */
    private byte[] getContentDigest(final byte[] content,
                                    final AlgorithmIdentifier digestAlgorithmIdentifier)
            throws OperatorCreationException, IOException {
        final DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
        final DigestCalculator digestCalculator = digestCalculatorProvider.get(digestAlgorithmIdentifier);
        digestCalculator.getOutputStream().write(content);
        return digestCalculator.getDigest();
    }

    /**
     * Keys the three attributes by type so each appears once; the DERSet sorts its elements by
     * encoding, so the Hashtable's iteration order does not affect the output bytes.
     */
    private ASN1Set generatePKCS9Attributes(final byte[] digest) {
        final Hashtable<ASN1ObjectIdentifier, Attribute> tab = new Hashtable<>();

        // The signing time is the current clock, so two calls with the same digest return
        // different bytes.
        final Attribute signTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));
        final Attribute contentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));
        final Attribute digestAtt = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest)));
        tab.put(signTime.getAttrType(), signTime);
        tab.put(contentType.getAttrType(), contentType);
        tab.put(digestAtt.getAttrType(), digestAtt);
        return new DERSet(new AttributeTable(tab).toASN1EncodableVector());
    }

    private Optional<ASN1Set> getAttributeSet(AttributeTable attr) {
        if (attr != null) {
            return Optional.of(new DERSet(attr.toASN1EncodableVector()));
        }

        return Optional.empty();
    }

    /**
     * Converts each certificate to its ASN.1 structure in list order into a BER set; an encoding
     * failure is wrapped in ProvisionGenerationException.
     */
    private Optional<ASN1Set> createBerSetFromCerts(final List<X509Certificate> certs)
            throws ProvisionGenerationException {
        if ((certs == null) || certs.size() == 0) {
            return Optional.empty();
        }
        final ASN1EncodableVector vector = new ASN1EncodableVector();
        try {
            for (final X509Certificate cert : certs) {
                vector.add(new JcaX509CertificateHolder(cert).toASN1Structure());
            }
        } catch (final CertificateEncodingException e) {
            throw new ProvisionGenerationException(
                    "exception obtaining while handle certificates: " + e.getMessage(),
                    e);
        }
        return Optional.of(new BERSet(vector));
    }

    /**
     * Follows the same pattern as the certificate helper, wrapping CRL encoding failures in
     * ProvisionGenerationException.
     */
    private Optional<ASN1Set> createBerSetFromCrls(final List<X509CRL> crls) throws ProvisionGenerationException {
        if ((crls == null) || crls.size() == 0) {
            return Optional.empty();
        }
        final ASN1EncodableVector vector = new ASN1EncodableVector();
        try {
            for (final X509CRL crl : crls) {
                vector.add(new JcaX509CRLHolder(crl).toASN1Structure());
            }
        } catch (final CRLException e) {
            throw new ProvisionGenerationException(
                    "exception obtaining while handle crls: " + e.getMessage(),
                    e);
        }
        return Optional.of(new BERSet(vector));
    }
}

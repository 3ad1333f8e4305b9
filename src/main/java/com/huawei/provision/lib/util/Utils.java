package com.huawei.provision.lib.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Common file, stream, digest and certificate helpers.
 *
 */
public final class Utils {
    /**
     * Shared Gson. HTML escaping is off, so PEM and Base64 text is written as it is.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final int BUFFER_SIZE = 4096;

    private static final int PEM_LINE_LENGTH = 64;

    private Utils() {
    }

    /**
     * Read whole file.
     *
     * @param file file to read.
     * @return file content.
     * @throws IOException if failed to read.
     */
    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Write bytes to file, replacing its content.
     *
     * @param bytes content.
     * @param file file to write.
     * @throws IOException if failed to write.
     */
    public static void outputFile(byte[] bytes, File file) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /**
     * Read stream to its end, leaving it open.
     *
     * @param inputStream stream to read.
     * @return bytes read.
     * @throws IOException if failed to read.
     */
    public static byte[] readFully(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Close, ignoring null and failures.
     *
     * @param closeable to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
            // nothing to do when closing fails
        }
    }

    /**
     * SHA-256 digest, which every Java platform supports.
     *
     * @param data data to digest.
     * @return digest.
     */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not supported: " + e.getMessage(), e);
        }
    }

    /**
     * Parse X.509 certificate.
     *
     * @param bytes DER or PEM encoded certificate.
     * @return certificate.
     * @throws CertificateException if bytes are no certificate.
     */
    public static X509Certificate generateCertificate(byte[] bytes) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(bytes));
    }

    /**
     * Encode certificate in PEM text, which {@link #generateCertificate(byte[])} reads back.
     *
     * @param certificate certificate.
     * @return PEM text.
     * @throws CertificateEncodingException if failed to encode.
     */
    public static String generateCertificateInCer(X509Certificate certificate) throws CertificateEncodingException {
        final String body = Base64.getMimeEncoder(PEM_LINE_LENGTH, "\n".getBytes(StandardCharsets.UTF_8))
            .encodeToString(certificate.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * Parse X.509 CRL.
     *
     * @param bytes DER or PEM encoded CRL.
     * @return CRL.
     * @throws CertificateException if X.509 is not supported.
     * @throws CRLException if bytes are no CRL.
     */
    public static X509CRL generateCrl(byte[] bytes) throws CertificateException, CRLException {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(bytes));
    }
}

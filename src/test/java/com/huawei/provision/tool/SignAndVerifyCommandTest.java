/*
 * End-to-end tests of the tool's sign and verify commands. Before all tests, a SignServer starts
 * on a free port and accepts only the test's user and password. Configs written into a temporary
 * directory point every sign type at that server. main runs through ToolOutput to sign the example
 * inputs, and each output is read back with the BC verifier against the debug root from the
 * bundled default configs. Further tests cover per-input defaults, the default config, a reply
 * without a CRL, argument and server errors, and the verify command's output options and failures.
 */
package com.huawei.provision.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.huawei.provision.lib.ProvisionFactory;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;
import com.huawei.provision.lib.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import signserver.SignServer;

/**
 * Signs the README's examples through the tool's main against the stand-in signing server, and verifies
 * what it signed.
 */
class SignAndVerifyCommandTest {
    /**
     * These credentials go to SignServer.start as user:password and are passed on each sign
     * command line.
     */
    static final String USER = "tester";

    static final String PASSWORD = "secret";

    static final String DEFAULT_CONFIGS = "defaultSignConfigs.json";

    /**
     * JUnit creates one static temporary directory shared by every test; all configs and .p7b
     * outputs are written there.
     */
    @TempDir
    static File dir;

    static HttpServer server;

    static X509Certificate root;

    static File config;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address
        // whenever a URL is built.
        server = SignServer.start(0, USER + ":" + PASSWORD);
        final JsonObject configs = defaultConfigs();
        // Only signConfigDebug's rootCert is read, and verified() checks outputs of every sign
        // type against this one root.
        root = Utils.generateCertificate(Base64.getDecoder().decode(
            configs.getAsJsonObject("signConfigDebug").get("rootCert").getAsString()));
        // The replaced field is url itself, so this config only redirects every sign type to the
        // local server.
        config = writeConfig("config.json", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/sign");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Reads the bundled defaults again on each call, so every writeConfig edits a fresh, unchanged
     * copy.
     */
    static JsonObject defaultConfigs() throws IOException {
        try (InputStream in = SignAndVerifyCommandTest.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIGS)) {
            return Utils.GSON.fromJson(new String(Utils.readFully(in), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    /**
     * Writes the default configs with each sign type's url pointed at the test's server, and one
     * field replaced.
     */
    static File writeConfig(String name, String field, String value) throws IOException {
        final JsonObject configs = defaultConfigs();
        for (String signType : configs.keySet()) {
            // url is set before the replaced field, so passing field url overrides the local
            // address; the no-CRL test relies on this.
            configs.getAsJsonObject(signType).addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/sign");
            configs.getAsJsonObject(signType).addProperty(field, value);
        }
        final File file = new File(dir, name);
        Utils.outputFile(Utils.GSON.toJson(configs).getBytes(StandardCharsets.UTF_8), file);
        return file;
    }

    /**
     * Builds the sign command for examples/<inputType>.json with output
     * <dir>/<inputType>-<signType>.p7b, then appends the extra options. The printed text is
     * discarded, so a failure shows up only as an exception or a missing or failing file.
     */
    static File sign(String inputType, String signType, String... options) {
        final File out = new File(dir, inputType + "-" + signType + ".p7b");
        final String[] args = {"sign", "--inputType", inputType, "--signType", signType,
            "--in", "examples/" + inputType + ".json", "--out", out.getPath()};
        // Joins the fixed arguments and the options into one array, keeping the fixed ones first.
        final String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        ToolOutput.run(all);
        return out;
    }

    static File signWithConfig(String inputType, String signType) {
        return sign(inputType, signType, "--config", config.getPath(), "--username", USER, "--password", PASSWORD);
    }

    /**
     * Signs with the test's config and returns the provision that the verifier reads back.
     */
    static JsonObject signed(String inputType, String signType) throws Exception {
        return verified(signWithConfig(inputType, signType));
    }

    static JsonObject verified(File p7b) throws Exception {
        // Uses the BC provider and the debug root, and fails with the verifier's message unless
        // verification passed. It returns the content as a Gson tree so tests can compare it field
        // by field.
        final VerificationResult result = ProvisionFactory.getProvisionVerifier("BC").verify(Utils.readFile(p7b), root);
        assertTrue(result.isVerifiedPassed(), result.getMessage());
        return Utils.GSON.toJsonTree(result.getContent()).getAsJsonObject();
    }

    /**
     * The examples' developer certificate, as standard Base64 of DER: a root that signed nothing.
     */
    static String developerCertificate() throws Exception {
        // Parses the PEM development certificate from the raw example and re-encodes its DER as
        // single-line Base64, the form rootCert takes in configs. None of the server's
        // certificates were issued by it, so chains never reach it as a root.
        final JsonObject raw = readJson(new File("examples/raw_provision.json"));
        return Base64.getEncoder().encodeToString(Utils.generateCertificate(raw.getAsJsonObject("bundle-info")
            .get("development-certificate").getAsString().getBytes(StandardCharsets.UTF_8)).getEncoded());
    }

    static JsonObject readJson(File file) throws IOException {
        return Utils.GSON.fromJson(new String(Utils.readFile(file), StandardCharsets.UTF_8), JsonObject.class);
    }

    @Test
    void signsRawProvisionReserialised() throws Exception {
        final Provision input = Utils.GSON.fromJson(
            new String(Utils.readFile(new File("examples/raw_provision.json")), StandardCharsets.UTF_8), Provision.class);
        // The tree of the input after a Gson round trip through Provision must equal the signed
        // content, so fields the model does not hold are not expected in the output.
        assertEquals(Utils.GSON.toJsonTree(input), signed("raw_provision", "debug"));
    }

    @Test
    void signsAppGalleryInputWithItsDefaults() throws Exception {
        final JsonObject debug = signed("app_gallery_input", "debug");
        assertEquals("debug", debug.get("type").getAsString());
        assertEquals("app_gallery", debug.get("issuer").getAsString());
        assertEquals("hos_normal_app", debug.getAsJsonObject("bundle-info").get("app-feature").getAsString());
        assertTrue(debug.getAsJsonObject("bundle-info").has("development-certificate"));
        assertEquals("udid", debug.getAsJsonObject("debug-info").get("device-id-type").getAsString());
        assertEquals(1, debug.getAsJsonObject("debug-info").getAsJsonArray("device-ids").size());
        assertEquals("example-capability", debug.getAsJsonObject("permissions")
            .getAsJsonArray("restricted-capabilities").get(0).getAsString());

        final JsonObject release = signed("app_gallery_input", "release");
        assertEquals("release", release.get("type").getAsString());
        assertEquals("app_gallery", release.get("app-distribution-type").getAsString());
        assertEquals("app_gallery", release.get("issuer").getAsString());
        assertFalse(release.has("debug-info"));
        assertFalse(release.getAsJsonObject("bundle-info").has("development-certificate"));
        final JsonObject validity = release.getAsJsonObject("validity");
        // Expects 730 days between not-before and not-after: 730 × 24 × 3600 = 63,072,000 seconds.
        assertEquals(730L * 24 * 3600, validity.get("not-after").getAsLong() - validity.get("not-before").getAsLong());
    }

    @Test
    void signsPkiInternalInputForEachSignType() throws Exception {
        final JsonObject debug = signed("pki_internal_input", "debug");
        assertEquals("debug", debug.get("type").getAsString());
        assertEquals("pki_internal", debug.get("issuer").getAsString());
        assertEquals("hos_system_app", debug.getAsJsonObject("bundle-info").get("app-feature").getAsString());
        assertEquals(1, debug.getAsJsonObject("debug-info").getAsJsonArray("device-ids").size());

        // For this input, both release and development sign types yield a release provision with
        // the enterprise distribution type and no debug info.
        for (String signType : new String[]{"release", "development"}) {
            final JsonObject release = signed("pki_internal_input", signType);
            assertEquals("release", release.get("type").getAsString());
            assertEquals("enterprise", release.get("app-distribution-type").getAsString());
            assertEquals("pki_internal", release.get("issuer").getAsString());
            assertTrue(release.getAsJsonObject("bundle-info").has("distribution-certificate"));
            assertFalse(release.has("debug-info"));
        }
    }

    @Test
    void signsWithDefaultConfigWithoutConfigOption() throws Exception {
        // Without --config the tool falls back to its default configs, which this test expects to
        // point at port 18080. A second server is started there and is stopped in finally even
        // when assertions fail.
        final HttpServer defaultServer = SignServer.start(18080, USER + ":" + PASSWORD);
        try {
            final File p7b = sign("app_gallery_input", "release", "--username", USER, "--password", PASSWORD);
            assertEquals("com.example.hello", verified(p7b).getAsJsonObject("bundle-info").get("bundle-name").getAsString());
        } finally {
            defaultServer.stop(0);
        }
    }

    @Test
    void signsWhenServerSendsNoCrl() throws Exception {
        final HttpServer noCrl = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Forwards each request body to the main server, then removes crl from the data object of
        // its JSON reply, so signing has to succeed without a CRL.
        noCrl.createContext("/", exchange -> {
            final HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/sign").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Utils.readFully(exchange.getRequestBody()));
            }
            final JsonObject response = Utils.GSON.fromJson(
                new String(Utils.readFully(connection.getInputStream()), StandardCharsets.UTF_8), JsonObject.class);
            response.getAsJsonObject("data").remove("crl");
            final byte[] body = Utils.GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, which is what the response
            // stream receives.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        noCrl.start();
        try {
            final File noCrlConfig = writeConfig("noCrl.json", "url",
                "http://127.0.0.1:" + noCrl.getAddress().getPort() + "/sign");
            final File p7b = sign("raw_provision", "debug", "--config", noCrlConfig.getPath(), "--username", USER,
                "--password", PASSWORD);
            assertEquals("com.example.hello", verified(p7b).getAsJsonObject("bundle-info").get("bundle-name").getAsString());
        } finally {
            noCrl.stop(0);
        }
    }

    @Test
    void rejectsBadArgumentsBeforeSigning() {
        // The output name matches what sign would write for this input and sign type, so the last
        // check shows neither run created it.
        final File out = new File(dir, "app_gallery_input-development.p7b");
        // With only --username, the credential check fails first; with both credentials,
        // development is rejected as a sign type for this input.
        assertTrue(ToolOutput.run("sign", "--inputType", "app_gallery_input", "--signType", "development",
            "--in", "examples/app_gallery_input.json", "--out", out.getPath(), "--username", USER)
            .contains("Username & password is required!"));
        assertTrue(ToolOutput.run("sign", "--inputType", "app_gallery_input", "--signType", "development",
            "--in", "examples/app_gallery_input.json", "--out", out.getPath(), "--username", USER,
            "--password", PASSWORD).contains("Not support sign type: development"));
        assertFalse(out.exists());
    }

    @Test
    void failsWhenServerRefusesOrItsChainMissesTheRoot() throws Exception {
        // The server refuses the wrong password, and the tool's IllegalStateException escapes
        // ToolOutput.run, so sign itself throws with the server's message.
        final String wrongPassword = assertThrows(IllegalStateException.class, () -> sign("raw_provision", "release",
            "--config", config.getPath(), "--username", USER, "--password", "guess")).getMessage();
        assertTrue(wrongPassword.contains("server message: Refused: wrong user or password"), wrongPassword);

        // With the developer certificate as rootCert, the tool's own verification after signing
        // fails because the returned chain cannot reach that root.
        final File otherRoot = writeConfig("otherRoot.json", "rootCert", developerCertificate());
        final String wrongRoot = assertThrows(IllegalStateException.class, () -> sign("raw_provision", "development",
            "--config", otherRoot.getPath(), "--username", USER, "--password", PASSWORD)).getMessage();
        assertTrue(wrongRoot.contains("Failed to verify when signing"), wrongRoot);
        // Neither failed run leaves an output file behind.
        assertFalse(new File(dir, "raw_provision-release.p7b").exists());
        assertFalse(new File(dir, "raw_provision-development.p7b").exists());
    }

    @Test
    void verifiesSignedFileAgainstConfiguredRoot() throws Exception {
        final File p7b = signWithConfig("app_gallery_input", "debug");
        final File result = new File(dir, "result.json");
        // stubs/verifyConfig.json supplies the root. --out_all writes verifiedPassed, message and
        // content to the result file and prints several parts on separate lines: debug info first,
        // then the bundle name and a PEM certificate.
        final String printed = ToolOutput.run("verify", "--in", p7b.getPath(), "--config", "stubs/verifyConfig.json",
            "--out_all", result.getPath());
        final JsonObject json = readJson(result);
        assertTrue(json.get("verifiedPassed").getAsBoolean());
        assertEquals("OK", json.get("message").getAsString());
        assertEquals(verified(p7b), json.getAsJsonObject("content"));
        assertTrue(printed.startsWith("{\"device-id-type\":\"udid\",\"device-ids\":[\"A1B2"), printed);
        assertTrue(printed.contains("\n\"com.example.hello\"\n\"-----BEGIN CERTIFICATE-----"), printed);
    }

    @Test
    void printsThePartEachOutputOptionChooses() throws Exception {
        final File p7b = signWithConfig("pki_internal_input", "debug");
        // Each option prints only its chosen part while still writing the result file; every
        // expected string is a prefix of that printed part.
        final String[][] expected = {
            {"out_permission", "{\"restricted-permissions\":[\"ohos.permission.EXAMPLE\"],\"restricted-capabilities\""},
            {"out_udid", "{\"device-id-type\":\"udid\""},
            {"out_bundleName", "\"com.example.hello\"\n"},
            {"out_certification", "\"-----BEGIN CERTIFICATE-----"},
            {"out_baseAppInfo", "{\"package-name\":\"com.example.hello\",\"package-cert\":\"example-package-cert\"}"},
            {"out_acls", "{\"allowed-acls\":[\"ohos.permission.EXAMPLE_ACL\"]}"},
            {"out", "{\"content\":{"},
        };
        for (String[] option : expected) {
            final File result = new File(dir, option[0] + ".json");
            final String printed = ToolOutput.run("verify", "--in", p7b.getPath(), "--" + option[0], result.getPath());
            assertTrue(printed.startsWith(option[1]), option[0] + ": " + printed);
            assertTrue(readJson(result).get("verifiedPassed").getAsBoolean());
        }
    }

    @Test
    void reportsFilesThatFailVerification() throws Exception {
        final File p7b = signWithConfig("pki_internal_input", "release");
        final File otherRoot = new File(dir, "otherVerifyConfig.json");
        // A verify config whose root is the developer certificate, so verification fails because
        // the signer's chain cannot reach it.
        Utils.outputFile(("{\"rootCert\": \"" + developerCertificate() + "\", \"p7Provider\": \"BC\"}")
            .getBytes(StandardCharsets.UTF_8), otherRoot);
        final File result = new File(dir, "failed.json");
        assertTrue(ToolOutput.run("verify", "--in", p7b.getPath(), "--config", otherRoot.getPath(), "--out_all",
            result.getPath()).contains("Failed to get provision content, error information in result json."));
        assertFalse(readJson(result).get("verifiedPassed").getAsBoolean());
        assertTrue(readJson(result).get("message").getAsString().contains("does not reach root CN=Example Developer"));

        final byte[] bytes = Utils.readFile(p7b);
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
        // Overwriting that byte with C changes the signed content without breaking parsing, so
        // verification gets as far as the signature check and reports a mismatch.
        final int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("com.example.hello");
        bytes[at] = 'C';
        final File tampered = new File(dir, "tampered.p7b");
        Utils.outputFile(bytes, tampered);
        // Only --out is given, and the result file is still written with verifiedPassed false and
        // the mismatch message.
        ToolOutput.run("verify", "--in", tampered.getPath(), "--out", result.getPath());
        assertFalse(readJson(result).get("verifiedPassed").getAsBoolean());
        assertTrue(readJson(result).get("message").getAsString().contains("does not match"));
    }

    @Test
    void requiresInputAndOutputOption() {
        // verify without --in reports the missing input even though an output option is given.
        assertTrue(ToolOutput.run("verify", "--out", "result.json").contains("Input file required!"));
        // With --in but no output option, the tool reports that no output option was recorded.
        assertTrue(ToolOutput.run("verify", "--in", "signed.p7b").contains("optionRecord is null, optionRecord required!"));
    }
}

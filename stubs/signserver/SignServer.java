/*
 * Stand-in for the signing server that signer.NetSigner calls: the real server cannot be had here.
 * It listens on 127.0.0.1, takes the tool's JSON request, checks the account and password, signs
 * unsignedData with its own key, and answers with the signature, its chain (signer first) and a CRL
 * issued by its root, each as URL-safe Base64 of DER.
 *
 * Start: java -cp target/ProvisionSignerTool-1.4.0.jar stubs/signserver/SignServer.java PORT USER:PASSWORD...
 * from the project root, which holds the key material in stubs/signserver.p12 (store password
 * changeit), made once with:
 *   keytool -genkeypair -keystore signserver.p12 -storetype PKCS12 -storepass changeit -alias root -keyalg EC
 *     -groupname secp256r1 -sigalg SHA256withECDSA -dname "CN=Stand-in Sign Root CA" -ext bc:c -validity 7300
 *   keytool -genkeypair -keystore signserver.p12 -storepass changeit -alias signer -keyalg EC -groupname secp256r1
 *     -sigalg SHA256withECDSA -dname "CN=Stand-in Provision Signer" -validity 3650
 *   keytool -certreq -keystore signserver.p12 -storepass changeit -alias signer | keytool -gencert -keystore
 *     signserver.p12 -storepass changeit -alias root -sigalg SHA256withECDSA -validity 3650 | keytool -importcert
 *     -keystore signserver.p12 -storepass changeit -alias signer -noprompt
 *   keytool -genkeypair -keystore signserver.p12 -storepass changeit -alias password -keyalg RSA -keysize 2048
 *     -dname "CN=Stand-in Password Key" -validity 7300
 */
package signserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.huawei.provision.lib.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in signing server.
 */
public final class SignServer {
    private static final String KEYSTORE = "stubs/signserver.p12";

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static final long CRL_PERIOD_MS = 24L * 60 * 60 * 1000;

    private final Map<String, byte[]> passwordDigests = new HashMap<>();

    private PrivateKey signerKey;

    private Certificate[] chain;

    private PrivateKey passwordKey;

    private byte[] crl;

    private SignServer() {
    }

    public static void main(String[] args) throws Exception {
        final String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        start(Integer.parseInt(args[0]), accounts);
        System.out.println("Stand-in sign server listening on 127.0.0.1:" + args[0]);
    }

    /**
     * Start the server.
     *
     * @param port     port on 127.0.0.1, 0 for any free one.
     * @param accounts accepted accounts, each USER:PASSWORD.
     * @return the running server.
     * @throws Exception if the key material cannot be read or the port is taken.
     */
    public static HttpServer start(int port, String... accounts) throws Exception {
        final SignServer server = new SignServer();
        for (String account : accounts) {
            final int colon = account.indexOf(':');
            server.passwordDigests.put(account.substring(0, colon),
                Utils.sha256(account.substring(colon + 1).getBytes(StandardCharsets.UTF_8)));
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        server.signerKey = (PrivateKey) keyStore.getKey("signer", STORE_PASSWORD);
        server.chain = keyStore.getCertificateChain("signer");
        server.passwordKey = (PrivateKey) keyStore.getKey("password", STORE_PASSWORD);
        final X509Certificate root = (X509Certificate) keyStore.getCertificate("root");
        final Date now = new Date();
        server.crl = new X509v2CRLBuilder(new JcaX509CertificateHolder(root).getSubject(), now)
            .setNextUpdate(new Date(now.getTime() + CRL_PERIOD_MS))
            .build(new JcaContentSignerBuilder("SHA256withECDSA")
                .build((PrivateKey) keyStore.getKey("root", STORE_PASSWORD)))
            .getEncoded();
        final HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", server::handle);
        httpServer.start();
        return httpServer;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final JsonObject request = Utils.GSON.fromJson(
            new String(Utils.readFully(exchange.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
        final JsonObject response = new JsonObject();
        try {
            response.addProperty("message", "OK");
            response.add("data", sign(request));
        } catch (GeneralSecurityException | RuntimeException e) {
            response.addProperty("message", "Refused: " + e.getMessage());
        }
        final byte[] body = Utils.GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject sign(JsonObject request) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, passwordKey);
        final byte[] digest = Utils.sha256(cipher.doFinal(
            Base64.getDecoder().decode(request.get("encryptedPassword").getAsString())));
        final byte[] known = passwordDigests.get(request.get("domainUser").getAsString());
        if (!MessageDigest.isEqual(digest, Base64.getDecoder().decode(request.get("passwordDigest").getAsString()))
                || known == null || !MessageDigest.isEqual(digest, known)) {
            throw new GeneralSecurityException("wrong user or password");
        }
        final String subjectName = request.get("subjectName").getAsString();
        if (!((X509Certificate) chain[0]).getSubjectX500Principal().getName().equals(subjectName)) {
            throw new GeneralSecurityException("no signing key for subject " + subjectName);
        }
        final Signature signature = Signature.getInstance(request.get("signAlg").getAsString());
        signature.initSign(signerKey);
        signature.update(Base64.getUrlDecoder().decode(request.get("unsignedData").getAsString()));
        final Base64.Encoder encoder = Base64.getUrlEncoder();
        final JsonArray certchain = new JsonArray();
        for (Certificate cert : chain) {
            certchain.add(encoder.encodeToString(cert.getEncoded()));
        }
        final JsonObject data = new JsonObject();
        data.addProperty("signedData", encoder.encodeToString(signature.sign()));
        data.add("certchain", certchain);
        data.addProperty("crl", encoder.encodeToString(crl));
        return data;
    }
}

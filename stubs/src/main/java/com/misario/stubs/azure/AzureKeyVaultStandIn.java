// Stands in for an Azure Key Vault (https://testvault.vault.azure.net, REST over TLS) and for the
// Microsoft identity platform sign-in (login.microsoftonline.com) that the vault's clients use, for
// the tests of the AZUREKEYVAULT token. Both names map to 127.0.0.3 in the tests' hosts file. It
// answers only the calls the Azure SDK makes for KAzureKeyVaultToken, with real keys and real
// crypto: one registered application (tenant, client id, client secret) gets bearer tokens, and
// the vault holds its keys and certificates in memory.
package com.misario.stubs.azure;

import com.azure.json.JsonProviders;
import com.azure.json.JsonReader;
import com.azure.json.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

public class AzureKeyVaultStandIn implements AutoCloseable {

    /** The vault URL the token is given in azureKeyVault.keyVault. */
    public static final String VAULT = "https://testvault.vault.azure.net";
    private static final String LOGIN = "https://login.microsoftonline.com";
    private static final Map<String, String> CURVES = Map.of("P-256", "secp256r1", "P-384", "secp384r1", "P-521", "secp521r1", "P-256K", "secp256k1");
    private static final Map<String, String> ES_CURVES = Map.of("ES256", "P-256", "ES384", "P-384", "ES512", "P-521", "ES256K", "P-256K");
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, VaultKey> keys = new ConcurrentHashMap<>();
    private final Map<String, X509Certificate> certs = new ConcurrentHashMap<>();

    private static class VaultKey {
        String kid;
        String kty;
        String crv;
        KeyPair pair;
    }

    /** Starts the vault and sign-in on 127.0.0.3:443, for one application of the given tenant. */
    public AzureKeyVaultStandIn(String tenantId, String clientId, String clientSecret) throws Exception {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.3", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Puts a certificate in the vault under a name, as an operator importing it would. */
    public void putCertificate(String name, X509Certificate cert) {
        certs.put(name, cert);
    }

    /** The names of the keys the vault holds. */
    public Set<String> keyNames() {
        return keys.keySet();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestHeaders().getFirst("Host").startsWith("login.")) {
                login(ex, path, new String(in, StandardCharsets.UTF_8));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                // the challenge that tells the client where to sign in and for what
                ex.getResponseHeaders().add("WWW-Authenticate", "Bearer authorization=\"" + LOGIN + "/" + tenantId + "\", resource=\"https://vault.azure.net\"");
                send(ex, 401, error("Unauthorized", "AKV10000: Request is missing a Bearer or PoP token."));
                return;
            }
            Map<String, Object> body = new HashMap<>();
            if (in.length > 0) {
                try (JsonReader r = JsonProviders.createReader(in)) {
                    r.nextToken();
                    body = r.readMap(JsonReader::readUntyped);
                }
            }
            vault(ex, ex.getRequestMethod() + " " + path.replaceAll("/+$", ""), body);
        }
        catch (Exception e) {
            try {
                boolean bad = e instanceof IllegalArgumentException;
                send(ex, bad ? 400 : 500, error(bad ? "BadParameter" : "InternalError", String.valueOf(e.getMessage())));
            }
            catch (Exception ignored) {
            }
        }
        finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, String path, String form) throws Exception {
        if (path.equals("/common/discovery/instance")) {
            send(ex, 200, Map.of("tenant_discovery_endpoint", LOGIN + "/" + tenantId + "/v2.0/.well-known/openid-configuration", "api-version", "1.1",
                "metadata", List.of(Map.of("preferred_network", "login.microsoftonline.com", "preferred_cache", "login.microsoftonline.com",
                    "aliases", List.of("login.microsoftonline.com")))));
        }
        else if (path.equals("/" + tenantId + "/oauth2/v2.0/token")) {
            Map<String, String> p = new HashMap<>();
            for (String kv : form.split("&")) {
                String[] a = kv.split("=", 2);
                p.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
            }
            if (!clientId.equals(p.get("client_id")) || !clientSecret.equals(p.get("client_secret"))) {
                send(ex, 401, Map.of("error", "invalid_client", "error_description", "AADSTS7000215: Invalid client secret provided for application '" + p.get("client_id") + "'."));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(ex, 200, Map.of("token_type", "Bearer", "expires_in", 3600, "ext_expires_in", 3600, "access_token", token));
        }
        else {
            send(ex, 400, Map.of("error", "invalid_tenant", "error_description", "AADSTS90002: Tenant not found: " + path));
        }
    }

    private void vault(HttpExchange ex, String call, Map<String, Object> body) throws Exception {
        String[] p = call.split("/");
        if (call.equals("GET /keys")) {
            List<Object> items = new ArrayList<>();
            for (VaultKey k : keys.values()) {
                items.add(Map.of("kid", k.kid.substring(0, k.kid.lastIndexOf('/')), "attributes", attributes()));
            }
            send(ex, 200, Map.of("value", items));
        }
        else if (call.startsWith("POST /keys/") && p.length == 4 && p[3].equals("create")) {
            if (!p[2].matches("[0-9a-zA-Z-]{1,127}")) {
                send(ex, 400, error("BadParameter", "The request URI contains an invalid name: " + p[2]));
                return;
            }
            VaultKey k = new VaultKey();
            k.kid = VAULT + "/keys/" + p[2] + "/" + UUID.randomUUID().toString().replace("-", "");
            k.kty = (String) body.get("kty");
            if (k.kty.startsWith("RSA")) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(body.get("key_size") == null ? 2048 : ((Number) body.get("key_size")).intValue());
                k.pair = kpg.generateKeyPair();
            }
            else {
                k.crv = body.get("crv") == null ? "P-256" : (String) body.get("crv");
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
                kpg.initialize(new ECGenParameterSpec(CURVES.get(k.crv)));
                k.pair = kpg.generateKeyPair();
            }
            keys.put(p[2], k);
            send(ex, 200, bundle(k));
        }
        else if (call.startsWith("GET /keys/") && p.length <= 4) {
            VaultKey k = key(ex, p);
            if (k != null) {
                send(ex, 200, bundle(k));
            }
        }
        else if (call.startsWith("DELETE /keys/") && p.length == 3) {
            VaultKey k = key(ex, p);
            if (k != null) {
                keys.remove(p[2]);
                send(ex, 200, bundle(k));
            }
        }
        else if (call.startsWith("POST /keys/") && p.length == 5 && p[4].equals("sign")) {
            VaultKey k = key(ex, p);
            if (k != null) {
                send(ex, 200, Map.of("kid", k.kid, "value", b64u(sign(k, (String) body.get("alg"), b64u((String) body.get("value"))))));
            }
        }
        else if (call.startsWith("POST /keys/") && p.length == 5 && p[4].equals("unwrapkey")) {
            VaultKey k = key(ex, p);
            if (k != null) {
                if (!"RSA-OAEP".equals(body.get("alg"))) {
                    throw new IllegalArgumentException("Unsupported algorithm: " + body.get("alg"));
                }
                Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                c.init(Cipher.DECRYPT_MODE, k.pair.getPrivate());
                send(ex, 200, Map.of("kid", k.kid, "value", b64u(c.doFinal(b64u((String) body.get("value"))))));
            }
        }
        else if (call.equals("GET /certificates")) {
            List<Object> items = new ArrayList<>();
            for (Map.Entry<String, X509Certificate> c : certs.entrySet()) {
                items.add(Map.of("id", VAULT + "/certificates/" + c.getKey(), "attributes", attributes()));
            }
            send(ex, 200, Map.of("value", items));
        }
        else if (call.startsWith("GET /certificates/") && p.length <= 4 && certs.containsKey(p[2])) {
            X509Certificate c = certs.get(p[2]);
            send(ex, 200, Map.of("id", VAULT + "/certificates/" + p[2] + "/1", "cer", Base64.getEncoder().encodeToString(c.getEncoded()), "attributes", attributes()));
        }
        else {
            send(ex, 400, error("BadParameter", "Not supported here: " + call));
        }
    }

    /** The key named in the path (at the version given, if any), or null once a 404 has been sent. */
    private VaultKey key(HttpExchange ex, String[] p) throws Exception {
        VaultKey k = keys.get(p[2]);
        if (k == null || (p.length > 3 && !p[3].isEmpty() && !k.kid.endsWith("/" + p[3]))) {
            send(ex, 404, error("KeyNotFound", "A key with (name/id) " + p[2] + (p.length > 3 ? "/" + p[3] : "") + " was not found in this key vault."));
            return null;
        }
        return k;
    }

    private static byte[] sign(VaultKey k, String alg, byte[] value) throws Exception {
        if (alg.equalsIgnoreCase("RSNULL") && k.crv == null) {
            // PKCS#1 v1.5 padding over the bytes as given (the caller sends a DigestInfo)
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(k.pair.getPrivate());
            s.update(value);
            return s.sign();
        }
        if (k.crv == null || !k.crv.equals(ES_CURVES.get(alg))) {
            throw new IllegalArgumentException("Key and signing algorithm are incompatible: " + alg);
        }
        Signature s = Signature.getInstance("NONEwithECDSA", BC);
        s.initSign(k.pair.getPrivate());
        s.update(value);
        // JWS form: r and s, each as wide as the curve's field
        ASN1Sequence seq = ASN1Sequence.getInstance(s.sign());
        int n = (((ECPublicKey) k.pair.getPublic()).getParams().getCurve().getField().getFieldSize() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(BigIntegers.asUnsignedByteArray(n, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()));
        out.write(BigIntegers.asUnsignedByteArray(n, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
        return out.toByteArray();
    }

    private static Map<String, Object> bundle(VaultKey k) {
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("kid", k.kid);
        jwk.put("kty", k.kty);
        jwk.put("key_ops", k.crv == null ? List.of("sign", "verify", "wrapKey", "unwrapKey") : List.of("sign", "verify"));
        if (k.pair.getPublic() instanceof RSAPublicKey) {
            RSAPublicKey pub = (RSAPublicKey) k.pair.getPublic();
            jwk.put("n", b64u(BigIntegers.asUnsignedByteArray(pub.getModulus())));
            jwk.put("e", b64u(BigIntegers.asUnsignedByteArray(pub.getPublicExponent())));
        }
        else {
            ECPublicKey pub = (ECPublicKey) k.pair.getPublic();
            int n = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            jwk.put("crv", k.crv);
            jwk.put("x", b64u(BigIntegers.asUnsignedByteArray(n, pub.getW().getAffineX())));
            jwk.put("y", b64u(BigIntegers.asUnsignedByteArray(n, pub.getW().getAffineY())));
        }
        Map<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("key", jwk);
        bundle.put("attributes", attributes());
        return bundle;
    }

    private static Map<String, Object> attributes() {
        return Map.of("enabled", true);
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static String b64u(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] b64u(String s) {
        return Base64.getUrlDecoder().decode(s);
    }

    private static void send(HttpExchange ex, int status, Object json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonWriter w = JsonProviders.createWriter(out)) {
            w.writeUntyped(json);
        }
        byte[] b = out.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}

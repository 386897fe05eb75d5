// Stands in for Google Cloud KMS (cloudkms.googleapis.com:443, gRPC over TLS) and for the OAuth 2.0
// token endpoint where a service account signs in, for the tests of the GOOGLEKMS token. It answers
// only the KeyManagementService calls that KGoogleKmsToken makes, with real keys and real crypto.
package com.misario.stubs.googlekms;

import com.google.cloud.kms.v1.AsymmetricSignRequest;
import com.google.cloud.kms.v1.AsymmetricSignResponse;
import com.google.cloud.kms.v1.CreateCryptoKeyRequest;
import com.google.cloud.kms.v1.CryptoKey;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm;
import com.google.cloud.kms.v1.DecryptRequest;
import com.google.cloud.kms.v1.DecryptResponse;
import com.google.cloud.kms.v1.DestroyCryptoKeyVersionRequest;
import com.google.cloud.kms.v1.EncryptRequest;
import com.google.cloud.kms.v1.EncryptResponse;
import com.google.cloud.kms.v1.GetKeyRingRequest;
import com.google.cloud.kms.v1.GetPublicKeyRequest;
import com.google.cloud.kms.v1.KeyRing;
import com.google.cloud.kms.v1.ListCryptoKeysRequest;
import com.google.cloud.kms.v1.ListCryptoKeysResponse;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start one per test class and close it at the end. The test JVM maps cloudkms.googleapis.com and
 * oauth2.googleapis.com to 127.0.0.2 and trusts stubs/tls; binding port 443 needs root.
 * Every crypto key has the one version "1".
 */
public class GoogleKmsStandIn implements AutoCloseable {

    static final String SERVICE = "google.cloud.kms.v1.KeyManagementService";
    static final String HOST = "127.0.0.2";
    /** DigestInfo prefix of a SHA-256 hash, for PKCS#1 v1.5 signing of a given digest */
    static final byte[] SHA256_DIGEST_INFO = Base64.getDecoder().decode("MDEwDQYJYIZIAWUDBAIBBQAEIA==");

    static class Key {
        CryptoKey cryptoKey;
        KeyPair pair;
        SecretKey aes;
        volatile boolean destroyed;
    }

    interface Rpc<Q, R> {
        R call(Q request) throws Exception;
    }

    final Set<String> keyRings;
    final Map<String, Key> keys = new ConcurrentHashMap<>();
    final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    final KeyPair account;
    final SecureRandom random = new SecureRandom();
    final Server kms;
    final HttpsServer signIn;

    /** @param keyRings the key rings that exist, as "projects/P/locations/L/keyRings/R" */
    public GoogleKmsStandIn(String... keyRings) throws Exception {
        this.keyRings = Set.of(keyRings);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        account = kpg.generateKeyPair();

        // The TLS key lies beside the trust store that the test JVM is given
        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.p12"))) {
            tls.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, "changeit".toCharArray());

        ServerServiceDefinition.Builder svc = ServerServiceDefinition.builder(SERVICE);
        unary(svc, "GetKeyRing", GetKeyRingRequest.getDefaultInstance(), KeyRing.getDefaultInstance(),
                q -> KeyRing.newBuilder().setName(ring(q.getName())).build());
        unary(svc, "CreateCryptoKey", CreateCryptoKeyRequest.getDefaultInstance(), CryptoKey.getDefaultInstance(), this::createCryptoKey);
        unary(svc, "ListCryptoKeys", ListCryptoKeysRequest.getDefaultInstance(), ListCryptoKeysResponse.getDefaultInstance(), q -> {
            String prefix = ring(q.getParent()) + "/cryptoKeys/";
            ListCryptoKeysResponse.Builder b = ListCryptoKeysResponse.newBuilder();
            keys.forEach((name, k) -> { if (name.startsWith(prefix)) b.addCryptoKeys(k.cryptoKey); });
            return b.setTotalSize(b.getCryptoKeysCount()).build();
        });
        unary(svc, "GetPublicKey", GetPublicKeyRequest.getDefaultInstance(), com.google.cloud.kms.v1.PublicKey.getDefaultInstance(), q -> {
            Key k = asymmetric(q.getName());
            String b64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(k.pair.getPublic().getEncoded());
            return com.google.cloud.kms.v1.PublicKey.newBuilder().setName(q.getName()).setAlgorithm(algorithm(k))
                    .setPem("-----BEGIN PUBLIC KEY-----\n" + b64 + "\n-----END PUBLIC KEY-----\n").build();
        });
        unary(svc, "AsymmetricSign", AsymmetricSignRequest.getDefaultInstance(), AsymmetricSignResponse.getDefaultInstance(), this::sign);
        unary(svc, "Encrypt", EncryptRequest.getDefaultInstance(), EncryptResponse.getDefaultInstance(), q -> {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            byte[] ct = aes(q.getName(), Cipher.ENCRYPT_MODE, iv).doFinal(q.getPlaintext().toByteArray());
            return EncryptResponse.newBuilder().setName(q.getName() + "/cryptoKeyVersions/1")
                    .setCiphertext(ByteString.copyFrom(iv).concat(ByteString.copyFrom(ct))).build();
        });
        unary(svc, "Decrypt", DecryptRequest.getDefaultInstance(), DecryptResponse.getDefaultInstance(), q -> {
            byte[] in = q.getCiphertext().toByteArray();
            Cipher c = aes(q.getName(), Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12));
            try {
                return DecryptResponse.newBuilder().setPlaintext(ByteString.copyFrom(c.doFinal(in, 12, in.length - 12))).build();
            } catch (GeneralSecurityException | RuntimeException e) {
                throw Status.INVALID_ARGUMENT.withDescription("Decryption failed: the ciphertext is invalid.").asRuntimeException();
            }
        });
        unary(svc, "DestroyCryptoKeyVersion", DestroyCryptoKeyVersionRequest.getDefaultInstance(), CryptoKeyVersion.getDefaultInstance(), q -> {
            version(q.getName()).destroyed = true;
            return CryptoKeyVersion.newBuilder().setName(q.getName()).setState(CryptoKeyVersion.CryptoKeyVersionState.DESTROY_SCHEDULED).build();
        });

        // Every call must carry an access token that the sign-in endpoint below gave out
        Metadata.Key<String> authorization = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                String bearer = headers.get(authorization);
                if (bearer == null || !accessTokens.contains(bearer.replaceFirst("^Bearer ", ""))) {
                    call.close(Status.UNAUTHENTICATED.withDescription("Request had invalid authentication credentials."), new Metadata());
                    return new ServerCall.Listener<Q>() {};
                }
                return next.startCall(call, headers);
            }
        };
        kms = NettyServerBuilder.forAddress(new InetSocketAddress(HOST, 443), TlsServerCredentials.newBuilder().keyManager(kmf.getKeyManagers()).build())
                .addService(ServerInterceptors.intercept(svc.build(), auth)).build().start();

        // OAuth 2.0 JWT bearer grant: an assertion signed with the service account key earns a token
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        signIn = HttpsServer.create(new InetSocketAddress(HOST, 0), 0);
        signIn.setHttpsConfigurator(new HttpsConfigurator(ssl));
        signIn.createContext("/token", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT Signature.\"}";
            int status = 400;
            if (signedByAccount(URLDecoder.decode(form.replaceFirst("^(.*&)?assertion=([^&]*).*$", "$2"), StandardCharsets.UTF_8))) {
                String token = UUID.randomUUID().toString();
                accessTokens.add(token);
                answer = "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
                status = 200;
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        signIn.start();
    }

    /** The crypto keys made so far, as KMS holds them */
    public List<CryptoKey> cryptoKeys() {
        return keys.values().stream().map(k -> k.cryptoKey).toList();
    }

    /** The JSON key file of a service account allowed to use this KMS, as the console hands it out. */
    public String serviceAccountJson() {
        String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(account.getPrivate().getEncoded()) + "\\n-----END PRIVATE KEY-----\\n";
        return "{\"type\":\"service_account\",\"project_id\":\"test-project\",\"private_key_id\":\"1\",\"private_key\":\"" + pem
                + "\",\"client_email\":\"tests@test-project.iam.gserviceaccount.com\",\"client_id\":\"1\","
                + "\"token_uri\":\"https://oauth2.googleapis.com:" + signIn.getAddress().getPort() + "/token\"}";
    }

    @Override
    public void close() throws InterruptedException {
        signIn.stop(0);
        kms.shutdownNow().awaitTermination(10, TimeUnit.SECONDS);
    }

    static <Q extends Message, R extends Message> void unary(ServerServiceDefinition.Builder svc, String name, Q request, R response, Rpc<Q, R> rpc) {
        MethodDescriptor<Q, R> method = MethodDescriptor.<Q, R>newBuilder().setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
                .setRequestMarshaller(ProtoUtils.marshaller(request)).setResponseMarshaller(ProtoUtils.marshaller(response)).build();
        svc.addMethod(method, ServerCalls.asyncUnaryCall((q, out) -> {
            try {
                out.onNext(rpc.call(q));
                out.onCompleted();
            } catch (StatusRuntimeException e) {
                out.onError(e);
            } catch (Exception e) {
                out.onError(Status.INVALID_ARGUMENT.withDescription(e.toString()).asRuntimeException());
            }
        }));
    }

    boolean signedByAccount(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(account.getPublic());
            rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return rs256.verify(Base64.getUrlDecoder().decode(parts[2]));
        } catch (Exception e) {
            return false;
        }
    }

    static StatusRuntimeException notFound(String what, String name) {
        return Status.NOT_FOUND.withDescription(what + " " + name + " not found.").asRuntimeException();
    }

    String ring(String name) {
        if (!keyRings.contains(name)) {
            throw notFound("KeyRing", name);
        }
        return name;
    }

    CryptoKey createCryptoKey(CreateCryptoKeyRequest q) throws Exception {
        String name = ring(q.getParent()) + "/cryptoKeys/" + q.getCryptoKeyId();
        if (keys.containsKey(name)) {
            throw Status.ALREADY_EXISTS.withDescription("CryptoKey " + name + " already exists.").asRuntimeException();
        }
        Key k = new Key();
        CryptoKeyVersionAlgorithm alg = q.getCryptoKey().getVersionTemplate().getAlgorithm();
        String algName = alg.name();
        if (alg == CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION) {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(256);
            k.aes = kg.generateKey();
        } else if (algName.startsWith("RSA_SIGN_PKCS1_")) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(Integer.parseInt(algName.split("_")[3]));
            k.pair = kpg.generateKeyPair();
        } else if (alg == CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256 || alg == CryptoKeyVersionAlgorithm.EC_SIGN_P384_SHA384) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec(alg == CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256 ? "secp256r1" : "secp384r1"));
            k.pair = kpg.generateKeyPair();
        } else {
            throw Status.INVALID_ARGUMENT.withDescription("Algorithm " + alg + " is not supported here.").asRuntimeException();
        }
        k.cryptoKey = q.getCryptoKey().toBuilder().setName(name).build();
        keys.put(name, k);
        return k.cryptoKey;
    }

    /** The key of a ".../cryptoKeys/K/cryptoKeyVersions/1" name, which must not be destroyed */
    Key version(String name) {
        Key k = keys.get(name.replaceFirst("/cryptoKeyVersions/1$", ""));
        if (k == null || !name.endsWith("/cryptoKeyVersions/1")) {
            throw notFound("CryptoKeyVersion", name);
        }
        if (k.destroyed) {
            throw Status.FAILED_PRECONDITION.withDescription(name + " is not enabled, current state is: DESTROY_SCHEDULED.").asRuntimeException();
        }
        return k;
    }

    Key asymmetric(String versionName) {
        Key k = version(versionName);
        if (k.pair == null) {
            throw Status.FAILED_PRECONDITION.withDescription(versionName + " is not an asymmetric key.").asRuntimeException();
        }
        return k;
    }

    static CryptoKeyVersionAlgorithm algorithm(Key k) {
        return k.cryptoKey.getVersionTemplate().getAlgorithm();
    }

    AsymmetricSignResponse sign(AsymmetricSignRequest q) throws Exception {
        Key k = asymmetric(q.getName());
        boolean p384 = algorithm(k) == CryptoKeyVersionAlgorithm.EC_SIGN_P384_SHA384;
        byte[] digest = (p384 ? q.getDigest().getSha384() : q.getDigest().getSha256()).toByteArray();
        if (digest.length != (p384 ? 48 : 32)) {
            throw Status.INVALID_ARGUMENT.withDescription("The digest does not match the algorithm " + algorithm(k) + ".").asRuntimeException();
        }
        Signature s;
        if (k.pair.getPublic().getAlgorithm().equals("RSA")) {
            s = Signature.getInstance("NONEwithRSA");
            s.initSign(k.pair.getPrivate());
            s.update(SHA256_DIGEST_INFO);
        } else {
            s = Signature.getInstance("NONEwithECDSA");
            s.initSign(k.pair.getPrivate());
        }
        s.update(digest);
        return AsymmetricSignResponse.newBuilder().setName(q.getName()).setSignature(ByteString.copyFrom(s.sign())).build();
    }

    /** AES-256-GCM with the primary version of a symmetric key; the ciphertext is IV then sealed data */
    Cipher aes(String keyName, int mode, byte[] iv) throws Exception {
        SecretKey aes = version(keyName + "/cryptoKeyVersions/1").aes;
        if (aes == null) {
            throw Status.FAILED_PRECONDITION.withDescription(keyName + " is not a symmetric key.").asRuntimeException();
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, aes, new GCMParameterSpec(128, iv));
        return c;
    }
}

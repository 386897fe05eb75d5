package com.misario.ezsign;

import com.misario.ezsign.utils.KEncrypt;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Shared by the ezsign tests: channel properties as a caller writes them, and a small Bouncy
 * Castle CA that issues certificates for the CSRs the channels make (001_ca can't be used here,
 * since it depends on this module).
 */
public class TestSupport {

    public static final String MASTER = "master-password";

    /** Properties with keyStoreDir set to a new temporary folder. */
    public static Properties newProps() throws Exception {
        Path dir = Files.createTempDirectory("ezsign-test");
        Properties props = new Properties();
        props.setProperty("keyStoreDir", dir.toString());
        return props;
    }

    /** Adds channel.N with its name, type (PKI or SYM), token type and token password encrypted with MASTER. */
    public static Properties addChannel(Properties props, int n, String name, String type, String tokenType, String tokenPassword) throws Exception {
        String p = "channel." + n + ".";
        props.setProperty(p + "name", name);
        props.setProperty(p + "type", type);
        props.setProperty(p + "tokenType", tokenType);
        props.setProperty(p + "token.password", new KEncrypt(MASTER).encryptData(tokenPassword));
        return props;
    }

    /** A self-signed RSA root CA that issues end-entity certificates. */
    public static class TestCa {
        public final KeyPair keyPair;
        public final X509Certificate cert;

        public TestCa(String dn) throws Exception {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            keyPair = kpg.generateKeyPair();
            X500Name name = new X500Name(dn);
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                    new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));
            cert = sign(b);
        }

        /** Issues an end-entity signing certificate for a PEM or Base64 CSR. */
        public X509Certificate issue(String pemCsr) throws Exception {
            String b64Csr = pemCsr.replaceAll("-----[A-Z ]+-----", "");
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(b64Csr));
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()),
                    BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
                    new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo());
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(cert));
            return sign(b);
        }

        private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
            return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
    }
}

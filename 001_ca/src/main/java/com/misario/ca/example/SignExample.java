/*
 * Runs an end-to-end demo. It creates a self-signed RSA root protected by a password, sets up
 * ezsign with one SOFTWARE channel, and has that channel make a key pair and CSR. The root then
 * issues a 30 day signing certificate for it, the chain is imported, and a short message is signed
 * and verified. The CA side and ezsign share nothing except the CSR and the certificates passed
 * between them.
 */
package com.misario.ca.example;

import com.misario.ca.KCaConfig;
import com.misario.ca.KCertAuthority;
import com.misario.ca.KCertProfile;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.utils.KEncrypt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * Example: a root CA issues a signing certificate for a key made on a SOFTWARE ezsign channel,
 * which then signs data as PKCS#7 and verifies the signature.
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        KCaConfig rootConfig = KCertAuthority.CreateRoot("Example Root", "CN=Example Root CA,O=Example", new KRsaAlg(2048), 365, null, null, null, "rootPassword");
        System.out.println("Root CA created: " + rootConfig.getCaCertificate().getSubjectX500Principal());
        KCertAuthority ca = new KCertAuthority(rootConfig);

        String masterPassword = "masterPassword";
        Properties props = new Properties();
        props.setProperty("keyStoreDir", Files.createTempDirectory("ezsign").toString());
        props.setProperty("channel.1.name", "SIGNING");
        props.setProperty("channel.1.tokenType", "SOFTWARE");
        // The token password is stored encrypted under the master password, the same one given to
        // KEzSign.
        props.setProperty("channel.1.token.password", new KEncrypt(masterPassword).encryptData("tokenPassword"));
        KEzSign ezSign = new KEzSign(props, masterPassword, 1);

        EzKeyPairAndCsr keyPairAndCsr = ezSign.generateKeyPairAndCsr("SIGNING", "CN=Example Signer,O=Example", null);
        System.out.println("Key pair and CSR generated");

        KCertProfile profile = new KCertProfile();
        // 60 * 24 * 30 = 43200 minutes, which is 30 days, well inside the root's 365.
        profile.setLifetimeInMinutes(60 * 24 * 30);
        profile.setKeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        profile.setKeyUsageCritical(true);
        profile.setIncludeBasicConstraints(true);
        X509Certificate cert = ca.issueCert(keyPairAndCsr.getB64CsrData(), profile);
        System.out.println("Certificate issued: " + cert.getSubjectX500Principal() + " serial " + cert.getSerialNumber().toString(16));

        // The root goes in before the issued certificate, and only after both are imported is that
        // certificate marked for signing.
        ezSign.importCertificate("SIGNING", ca.getCaCertificate());
        ezSign.importCertificate("SIGNING", cert);
        ezSign.setAsSigningCertificate("SIGNING", cert);
        System.out.println("Root and certificate imported, signing certificate set");

        byte[] data = "Hello, signed world".getBytes(StandardCharsets.UTF_8);
        byte[] signature = ezSign.signData("example", "SIGNING", data, false);
        System.out.println("PKCS#7 signature made: " + signature.length + " bytes");

        ezSign.verifySignature("example", "SIGNING", signature, data, false);
        System.out.println("Signature verified OK");
    }
}

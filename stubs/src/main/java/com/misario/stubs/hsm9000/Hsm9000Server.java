/*
 * Stand-in for a payShield-style network HSM (the "HSM 9000" that KHsm9000Token drives over TCP).
 * It listens on 127.0.0.1 on a free port and answers the frames the token writes: a 2-byte
 * big-endian length, headerLen header characters (echoed back) and an ASCII command. It answers
 * N0 (random bytes), EI (RSA key pair) and EW (RSA signature over a DigestInfo, or over data it
 * hashes first); any other command gets error 68. The keys are real: EI returns the public key as
 * DER and the private key as PKCS#8 encrypted with AES-GCM under a stand-in LMK (one per LMK id,
 * 00 the default), which EW decrypts again. A variant LMK blob is binary; a key block is ASCII,
 * "S", 4 digits giving the number of hex characters that follow, then the hex of the encrypted
 * key. A reply longer than one Ethernet segment goes out in segments a moment apart, as over a
 * network.
 */
package com.misario.stubs.hsm9000;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;

public class Hsm9000Server implements AutoCloseable {

    private static final int SEGMENT = 1460;
    private static final int SEGMENT_GAP_MS = 20;

    /** EW hash identifiers: 04 signs a DigestInfo as given, the others hash the data first. */
    private static final Map<String, String> EW_HASHES = Map.of("04", "NONE", "01", "SHA1", "05", "SHA224", "06", "SHA256", "07", "SHA384", "08", "SHA512");

    private final int headerLen;
    private final ServerSocket server;
    private final Map<Integer, SecretKey> lmks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts listening; the LMKs held are ids 00 (the default) and 01. */
    public Hsm9000Server(int headerLen) throws Exception {
        this.headerLen = headerLen;
        // The LMKs are generated fresh for each server, so a key blob made by one instance never
        // decrypts in another or after a restart, whereas a real HSM keeps its LMKs.
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(256);
        lmks.put(0, kg.generateKey());
        lmks.put(1, kg.generateKey());
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "hsm9000-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            // Connections are served one at a time on this single thread, so a second client waits
            // until the first disconnects, where a real HSM serves several connections at once.
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    int len;
                    try {
                        len = in.readUnsignedShort();
                    } catch (EOFException e) {
                        break;
                    }
                    byte[] frame = new byte[len];
                    in.readFully(frame);
                    byte[] reply = answer(new Request(frame, headerLen));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int size = headerLen + reply.length;
                    out.write(size >> 8);
                    out.write(size);
                    out.write(frame, 0, headerLen);
                    out.write(reply);
                    // sent as a network carries it: segments of at most an Ethernet MSS, a moment apart
                    byte[] frameOut = out.toByteArray();
                    for (int off = 0; off < frameOut.length; off += SEGMENT) {
                        if (off > 0) Thread.sleep(SEGMENT_GAP_MS);
                        s.getOutputStream().write(frameOut, off, Math.min(SEGMENT, frameOut.length - off));
                    }
                }
            } catch (Exception e) {
                // closed, a client gone or a frame too short to read: on to the next one
            }
        }
    }

    /** An HSM error code in place of "00". */
    private static class Fault extends Exception {
        final String code;
        Fault(String code) {
            super(code);
            this.code = code;
        }
    }

    private byte[] answer(Request r) {
        String cmd = r.str(2);
        String rsp = "" + cmd.charAt(0) + (char) (cmd.charAt(1) + 1);
        try {
            // Only these three host commands are answered; a real HSM of this kind implements many
            // more, and here every other one gets error 68.
            switch (cmd) {
                case "N0": return randomBytes(r, rsp);
                case "EI": return generateRsa(r, rsp);
                case "EW": return sign(r, rsp);
                default: throw new Fault("68");
            }
        } catch (Fault f) {
            return ascii(rsp + f.code);
        } catch (Exception e) {
            return ascii(rsp + "15");
        }
    }

    private byte[] randomBytes(Request r, String rsp) throws Exception {
        int n = r.num(3);
        if (n < 1 || n > 256) throw new Fault("01");
        byte[] b = new byte[n];
        random.nextBytes(b);
        return concat(ascii(rsp + "00"), b);
    }

    private byte[] generateRsa(Request r, String rsp) throws Exception {
        if (!r.str(1).equals("0")) throw new Fault("05");
        int bits = r.num(4);
        if (bits < 512 || bits > 4096 || bits % 8 != 0) throw new Fault("04");
        if (!r.str(2).equals("01")) throw new Fault("03");
        SecretKey lmk = lmk(r);
        // a key block LMK is asked for with "#" and two empty related-key fields
        boolean keyBlock = r.left() > 0;
        if (keyBlock && !r.str(5).equals("#0000")) throw new Fault("15");
        if (r.left() != 0) throw new Fault("15");

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(bits, random);
        KeyPair kp = kpg.generateKeyPair();
        byte[] pub = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()).parsePublicKey().getEncoded("DER");
        byte[] blob = crypt(Cipher.ENCRYPT_MODE, lmk, keyBlock, kp.getPrivate().getEncoded());
        if (keyBlock) {
            String hex = Hex.toHexString(blob).toUpperCase();
            return concat(ascii(rsp + "00"), pub, ascii("FFFF" + "S" + digits(hex.length()) + hex));
        }
        return concat(ascii(rsp + "00"), pub, ascii(digits(blob.length)), blob);
    }

    private byte[] sign(Request r, String rsp) throws Exception {
        String hash = EW_HASHES.get(r.str(2));
        if (hash == null) throw new Fault("05"); // 04: no hashing here, the data is a DigestInfo
        if (!r.str(2).equals("01")) throw new Fault("06"); // RSA
        if (!r.str(2).equals("01")) throw new Fault("07"); // PKCS#1 v1.5
        byte[] data = r.bytes(r.num(4));
        if (!r.str(1).equals(";")) throw new Fault("15");
        if (!r.str(2).equals("99")) throw new Fault("03");
        String keyLen = r.str(4);
        boolean keyBlock = keyLen.equals("FFFF");
        byte[] blob;
        if (keyBlock) {
            if (!r.str(1).equals("S")) throw new Fault("15");
            blob = Hex.decode(r.str(r.num(4)));
        } else {
            blob = r.bytes(Integer.parseInt(keyLen));
        }
        SecretKey lmk = lmk(r);
        if (r.left() != 0) throw new Fault("15");

        if (hash.equals("NONE")) {
            try {
                if (!Arrays.equals(DigestInfo.getInstance(data).getEncoded("DER"), data)) throw new Fault("74");
            } catch (RuntimeException e) {
                throw new Fault("74");
            }
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(crypt(Cipher.DECRYPT_MODE, lmk, keyBlock, blob)));
        Signature s = Signature.getInstance(hash + "withRSA");
        s.initSign(key);
        s.update(data);
        byte[] sig = s.sign();
        return concat(ascii(rsp + "00" + digits(sig.length)), sig);
    }

    /** The LMK named by an optional "%nn", else LMK 00; error 13 when none is held there. */
    private SecretKey lmk(Request r) throws Fault {
        int id = 0;
        if (r.left() >= 3 && r.peek() == '%') {
            r.str(1);
            id = r.num(2);
        }
        if (!lmks.containsKey(id)) throw new Fault("13");
        return lmks.get(id);
    }

    /** AES-GCM under the LMK, the IV first; the layout is bound in, so a blob reads back only in its own. */
    private byte[] crypt(int mode, SecretKey lmk, boolean keyBlock, byte[] in) throws Exception {
        byte[] iv = new byte[12];
        if (mode == Cipher.ENCRYPT_MODE) {
            random.nextBytes(iv);
        } else {
            iv = Arrays.copyOf(in, 12);
            in = Arrays.copyOfRange(in, 12, in.length);
        }
        // Private keys are wrapped with AES-GCM and a layout tag as associated data, not with the
        // LMK encryption a real HSM applies, so blobs from one cannot be used with the other.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, lmk, new GCMParameterSpec(128, iv));
        c.updateAAD(ascii(keyBlock ? "key block" : "variant"));
        byte[] out = c.doFinal(in);
        return mode == Cipher.ENCRYPT_MODE ? concat(iv, out) : out;
    }

    private static String digits(int n) {
        return String.format("%04d", n);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Reads the command after the header, field by field. */
    private static class Request {
        private final byte[] msg;
        private int pos;

        Request(byte[] frame, int headerLen) {
            msg = frame;
            pos = headerLen;
        }

        int left() {
            return msg.length - pos;
        }

        char peek() {
            return (char) msg[pos];
        }

        byte[] bytes(int n) {
            if (n < 0 || n > left()) throw new IllegalArgumentException("request too short");
            pos += n;
            return Arrays.copyOfRange(msg, pos - n, pos);
        }

        String str(int n) {
            return new String(bytes(n), StandardCharsets.US_ASCII);
        }

        int num(int n) {
            return Integer.parseInt(str(n));
        }
    }
}

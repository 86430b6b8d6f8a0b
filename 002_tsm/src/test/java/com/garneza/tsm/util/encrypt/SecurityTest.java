/*
 * Tests the DES and certificate encryption classes by round trips: DES with its own key and IV and
 * with the shared default instance, over byte, Base64 text, URL-safe text and stream forms, and
 * RSA signing, verifying and encryption in both key directions. The certificate test first runs
 * the JDK keytool to build a key store, a PEM certificate and a certificate-only trust store in a
 * temporary folder, and only then opens them, since the security objects read those files when
 * they are made.
 */
package com.garneza.tsm.util.encrypt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DATA8 is exactly one 8-byte DES block and DATA16 is two, so neither needs padding.
	 */
	private static final byte[] DATA8 = "abcdefgh".getBytes();
	private static final byte[] DATA16 = "0123456789abcdef".getBytes();

	@Test
	public void desRoundTripsBytesAndBase64() throws Exception {
		// Both a keyed instance and the shared default instance must give back the same bytes.
		for (DesSecurity sec : new DesSecurity[] {new DesSecurity("test-key", "12345678"), DefaultDesSecurity.getInstance()}) {
			// 8 bytes encode to Base64 with one '=': the encoded text must stay whole
			for (byte[] data : new byte[][] {DATA8, DATA16}) {
				assertArrayEquals(data, sec.decrypt(sec.encrypt(data)));
				assertArrayEquals(data, sec.decrypt(sec.encrypt2URLSafeString(data)));
			}
		}
		DesSecurity sec = new DesSecurity("test-key", "12345678");
		// Decoding the Base64 result must not yield the plain input, so encrypt does more than
		// encode.
		assertFalse(Arrays.equals(DATA16, Base64.decodeBase64(sec.encrypt(DATA16))));
		try {
			// Seven bytes is not a whole 8-byte block, and encrypt must throw
			// GeneralSecurityException here.
			sec.encrypt("1234567".getBytes());
			fail("no padding: length must be a multiple of 8");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void desStreams() throws Exception {
		DesSecurity sec = new DesSecurity("test-key", "12345678");
		// The expected bytes come from a separate instance with the same key and IV, so the stream
		// form must match a fresh byte[] encryption. The 19-byte input has 3 trailing bytes beyond
		// two blocks, so it must give the same result as DATA16.
		byte[] expected = Base64.decodeBase64(new DesSecurity("test-key", "12345678").encrypt(DATA16));
		// each stream starts again from the IV, like the byte[] form; an incomplete last block
		// is left out (PackUtils hands over zip bytes of any length)
		byte[][] inputs = {"0123456789abcdefxyz".getBytes(), DATA16};
		for (byte[] input : inputs) {
			ByteArrayOutputStream enc = new ByteArrayOutputStream();
			sec.encrypt(new ByteArrayInputStream(input), enc);
			assertArrayEquals(expected, enc.toByteArray());
			ByteArrayOutputStream dec = new ByteArrayOutputStream();
			sec.decrypt(new ByteArrayInputStream(enc.toByteArray()), dec);
			assertArrayEquals(DATA16, dec.toByteArray());
		}
		// The byte[] form must still round trip on this instance after the two stream runs.
		assertArrayEquals(DATA8, sec.decrypt(sec.encrypt(DATA8)));
	}

	@Test
	public void certificateSignVerifyEncrypt() throws Exception {
		// One key store holds the key pair, one PEM file holds its exported certificate, and one
		// trust store holds only that certificate, under a different password.
		String ks = new File(tmp.getRoot(), "ks.jks").getPath();
		String cert = new File(tmp.getRoot(), "me.pem").getPath();
		String trust = new File(tmp.getRoot(), "trust.jks").getPath();
		keytool("-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-validity", "2",
				"-storetype", "JKS", "-keystore", ks, "-storepass", "secret1", "-keypass", "secret1");
		keytool("-exportcert", "-rfc", "-alias", "me", "-file", cert, "-keystore", ks, "-storepass", "secret1");
		keytool("-importcert", "-noprompt", "-alias", "me", "-file", cert, "-storetype", "JKS", "-keystore", trust, "-storepass", "secret2");

		// full opens the private key through its store password and alias; pub has only the public
		// certificate from the PEM file.
		CertificateSecurity full = new CertificateSecurity(ks, "secret1", "me");
		CertificateSecurity pub = new CertificateSecurity(cert);
		// a key store of certificates only, opened without its password
		CertificateSecurity trusted = new CertificateSecurity(trust, null, "me");

		String sig = full.sign2String(DATA16);
		assertTrue(pub.verify(DATA16, sig));
		assertTrue(trusted.verify(DATA16, sig));
		// A signature made over DATA16 must fail against DATA8.
		assertFalse(pub.verify(DATA8, sig));
		assertTrue(pub.verify(DATA8, full.sign(DATA8)));

		// pub has only a public key, so the flag true selects the public key and false the private
		// one; each pair encrypts with one key and decrypts with the other.
		assertArrayEquals(DATA16, full.decrypt(pub.encrypt(DATA16, true), false));
		assertArrayEquals(DATA16, full.decrypt(pub.encrypt2String(DATA16, true), false));
		assertArrayEquals(DATA16, pub.decrypt(full.encrypt(DATA16, false), true));
		assertArrayEquals(DATA16, trusted.decrypt(full.encrypt2String(DATA16, false), true));
	}

	/**
	 * Runs keytool from the running JDK's bin folder, with its error output merged into standard
	 * output.
	 */
	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read fully before waitFor so the process cannot stall on a full pipe, and
		// it becomes the failure message if the exit code is not 0.
		String out = IOUtils.toString(p.getInputStream(), "UTF-8");
		assertEquals(out, 0, p.waitFor());
	}
}

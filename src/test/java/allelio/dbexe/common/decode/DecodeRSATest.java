/*
 * Checks DecodeRSA against ciphertext this test makes itself. Encryption uses a fresh 2048-bit key
 * with the default "RSA" cipher and is hex-encoded through ByteUtils. The decoder is given the
 * private key as Base64 of its encoded bytes. Further tests check that main's sample output
 * changes on every call and that the SMS and MMS senders decode the configured columns before
 * sending.
 */
package allelio.dbexe.common.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

import allelio.dbexe.TestSupport;
import gateway.GatewayStandIn.Message;

public class DecodeRSATest extends TestSupport {

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static String encrypt(KeyPair keys, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
		// String.getBytes uses the platform charset; the texts in these tests are ASCII, so any
		// charset gives the same bytes.
		return ByteUtils.byteArrayToHex(cipher.doFinal(text.getBytes()));
	}

	private static String privateKey(KeyPair keys) {
		return Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
	}

	@Test
	public void decodesWithItsKeyAndReportsAnotherKeysText() throws Exception {
		KeyPair keys = newKeyPair();
		DecodeRSA decoder = new DecodeRSA(privateKey(keys));

		assertEquals("01012345678", decoder.decode(encrypt(keys, "01012345678")));
		// Ciphertext from another key is not an exception: decode is expected to return the text
		// "E0425".
		assertEquals("E0425", decoder.decode(encrypt(newKeyPair(), "01012345678")));
	}

	@Test
	public void mainPrintsTheSampleEncrypted() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			DecodeRSA.main(new String[0]);
			DecodeRSA.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String[] lines = new String(printed.toByteArray(), StandardCharsets.UTF_8).trim().split("\\R");
		// A 2048-bit key gives a 256-byte block, which is 512 hex digits.
		assertTrue(lines[0], lines[0].matches("encrypt [0-9a-f]{512}"));
		// Two calls must print different lines, so main's output cannot be a fixed string.
		assertNotEquals(lines[0], lines[1]);
	}

	@Test
	public void sendersDecodeTheEncryptedColumns() throws Exception {
		KeyPair keys = newKeyPair();
		// Under these settings the SMS row has both CALLPHONE and MSG encrypted, while the MMS row
		// encrypts only CALLPHONE and its plain MSG must pass through unchanged.
		configure("ENCODE_FLAG=Y", "ENCODE_TYPE=1", "ENCODE_COLUMN=12", "DECODE_KEY=" + privateKey(keys));
		long sms = insertRow("S", "u1", encrypt(keys, "01011112222"), encrypt(keys, "secret text"));
		long mms = insertRow("M", "u1", encrypt(keys, "01033334444"), "plain mms");
		// Text that is not hex ciphertext is expected to end as N/69 and never reach the gateway,
		// which the count of two checks.
		long smsUndecodable = insertRow("S", "u1", "not a number", "x");
		long mmsUndecodable = insertRow("M", "u1", "not a number", "x");

		allelio.dbexe.sender.sms.Engine.getInstance().startEngine();
		allelio.dbexe.sender.mms.Engine.getInstance().startEngine();

		waitFor("the rows", () -> result(sms).equals("Y/79") && result(mms).equals("Y/79")
				&& result(smsUndecodable).equals("N/69") && result(mmsUndecodable).equals("N/69"));
		// Each delivered message is checked against the row of its own service.
		for (Message message : gateway.messages()) {
			if (message.service.equals("SMS")) {
				assertEquals("01011112222", message.callPhone);
				assertEquals("secret text", message.text);
			} else {
				assertEquals("01033334444", message.callPhone);
				assertEquals("plain mms", message.text);
			}
		}
		assertEquals(2, gateway.messages().size());
	}
}

/*
 * Decrypts hex-encoded RSA ciphertext with a private key held as a Base64 PKCS#8 string, returning
 * the plaintext or a short error code. decode rebuilds the key from companyKey on every call,
 * hex-decodes the input and decrypts it. main does the reverse with a built-in X.509 public key
 * and prints a hex ciphertext for testing.
 */
package allelio.dbexe.common.decode;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DecodeRSA extends Decoder {
	public String companyKey;

	/*
	 *복호화 생성자 
	 */
	public DecodeRSA (String companyKey) {
		// The key is stored both in the inherited field and in this class's own field of the same
		// name, which hides the inherited one; decode reads this class's copy.
		super(companyKey);
		this.companyKey = companyKey;
	}
	
	@Override
	public String decode(String encodedString) {
		// Each checked crypto exception below maps to its own code string, which is returned in
		// place of plaintext, so callers must tell codes from decrypted text by value. Exceptions
		// not listed here propagate to the caller.
		String decodedString = null;
		// 개인키 decode
		byte[] privateKeyBytes = BASE64.decode(this.companyKey);
		
		EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
		
		KeyFactory rsaFactory;
		try {
			rsaFactory = KeyFactory.getInstance("RSA");
			PrivateKey myPrvKey = rsaFactory.generatePrivate(privateKeySpec);
			Cipher decipher = Cipher.getInstance("RSA");
			decipher.init(Cipher.DECRYPT_MODE, myPrvKey);
			// The decrypted bytes become a String in the platform default charset, which matches
			// getBytes() on the encrypting side in main.
			decodedString = new String(decipher.doFinal(ByteUtils.hexToByteArray(encodedString)));
			
		} catch (NoSuchAlgorithmException e) {
			return "E0420";
		} catch (IllegalBlockSizeException e) {
			return "E0421";
		} catch (InvalidKeyException e) {
			return "E0422";
		} catch (NoSuchPaddingException e) {
			return "E0423";
		} catch (InvalidKeySpecException e) {
			return "E0424";
		} catch (BadPaddingException e) {
			return "E0425";
		}
		return decodedString;
	}
	
	public static void main(String args[]) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		Map<String,String> testMap = new HashMap<String,String>();
		testMap.put("a0","01012345678");
		
		byte[] publicKeyBytes = BASE64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsy4UaSAUndsaxw4uBNFZZ7wawQcgP3Xen5wHKCC6WAHPyyTn85iB97GU+Oy+9Nu+hgHzD66q1IMvM2ES13l6mCMwyadDTe87NvwERdTWUba3bPX23JCZx9Zgf+N8T862NW/4LbFbvUoirO6jGzwInjHXiwji+02LCQIi9B9ohW/RaH6SC4CvCsBgsq4Zrr7qr1Z6xOWTlGWZP7z8+6qJQIqJALd7FKXZcSHn+CBMXKoicZbcdDuz16N0/i1IvJfVr9dP3RZgWi1cGJClebTmBoFT8oSMaJDyOIt8izGHQP2VxKzhEzlGCglwi2B+NyUwWsVW4IaiUVrYVuCmFlCNGQIDAQAB");
		
		EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
		
		KeyFactory rsaFactory = KeyFactory.getInstance("RSA");
		PublicKey puk = rsaFactory.generatePublic(publicKeySpec);
		
		Cipher encypher = Cipher.getInstance("RSA");
		encypher.init(Cipher.ENCRYPT_MODE, puk);
		String target_key = testMap.get("a0");
		
		// Encrypts the test value and prints it as hex, the same form that decode expects as
		// input.
		byte[] byte_encryption = encypher.doFinal(target_key.getBytes());
		
		System.out.println("encrypt "+ ByteUtils.byteArrayToHex(byte_encryption));


	}

}

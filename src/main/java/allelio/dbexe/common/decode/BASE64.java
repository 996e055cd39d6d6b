package allelio.dbexe.common.decode;

import java.util.Base64;

/**
 * Base64 decoding of the RSA keys.
 */
public class BASE64 {

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}

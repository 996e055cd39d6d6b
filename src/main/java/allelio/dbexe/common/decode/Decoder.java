/*
 * Base decoder that keeps a key; decode returns null unless a subclass overrides it.
 */
package allelio.dbexe.common.decode;

public class Decoder {

	public String companyKey;
	
	public Decoder(String companyKey) {
		this.companyKey = companyKey;		
	}
	
	public String decode(String encodedString) {
		return null;
	}
	
}

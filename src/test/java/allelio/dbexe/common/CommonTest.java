/*
 * Pins Common's text helpers. GetAddTime shifts yyyyMMddHHmmss text by seconds across day, year
 * and leap-day boundaries. GetPhoneFormat keeps only the digits and turns null into "".
 * GetPhoneFragment splits a number into the three fields the gateway takes.
 */
package allelio.dbexe.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonTest {

	@Test
	public void addTimeMovesAcrossDaysAndYears() throws Exception {
		assertEquals("20261216120000", Common.getAddTime("20261217120000", -86400));
		assertEquals("20251229235959", Common.getAddTime("20260101235959", -259200));
		assertEquals("20240229000000", Common.getAddTime("20240301000000", -86400));
	}

	@Test
	public void phoneNumbersKeepTheirDigitsAndSplitForTheGateway() {
		assertEquals("01012345678", Common.getPhoneFormat("010-1234-5678"));
		assertEquals("", Common.getPhoneFormat(null));
		assertArrayEquals(new String[] { "010", "1234", "5678" }, Common.getPhoneFragment("01012345678"));
		assertArrayEquals(new String[] { "02", "1234", "5678" }, Common.getPhoneFragment("0212345678"));
		// A ten-digit number outside 02 splits 3/3/4.
		assertArrayEquals(new String[] { "031", "123", "4567" }, Common.getPhoneFragment("0311234567"));
		// A number too short to split stays whole in the first field, with two empty fields.
		assertArrayEquals(new String[] { "12", "", "" }, Common.getPhoneFragment("12"));
	}
}

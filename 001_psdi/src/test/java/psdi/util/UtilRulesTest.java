/*
 * Checks how MaxType parses and formats values of each type, the text an exception or message
 * gives when no stored message exists, and MXMath's rounding of double arithmetic. Every MaxType
 * here uses the US locale and UTC, so number grouping and the expected epoch values do not depend
 * on the machine.
 */
package psdi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Rules of the typed values, the message fallback and the rounded arithmetic that the objects rest on.
 */
public class UtilRulesTest {

	private static MaxType type(int t) {
		return new MaxType(Locale.US, TimeZone.getTimeZone("UTC"), t);
	}

	@Test
	public void valuesParseByTypeAndEmptyIsNull() throws Exception {
		MaxType aln = type(MaxType.UPPER);
		aln.setValue("abc");
		assertEquals("ABC", aln.asString());
		// An empty string makes the value null; a null value then reads as an empty string and as
		// 0.
		aln.setValue("");
		assertTrue(aln.isNull());
		assertEquals("", aln.asString());
		assertEquals(0, aln.asDouble(), 0);

		MaxType amount = type(MaxType.AMOUNT);
		amount.setScale(2);
		// With scale 2, the input 1,234.565 is read with its grouping comma and rounded to
		// 1234.57. asString prints it without grouping, and asLocaleString puts the US comma back.
		amount.setValue("1,234.565");
		assertEquals(1234.57, amount.asDouble(), 0);
		assertEquals("1234.57", amount.asString());
		assertEquals("1,234.57", amount.asLocaleString());

		MaxType yorn = type(MaxType.YORN);
		yorn.setValue("n");
		assertFalse(yorn.asBoolean());
		// "1" counts as true, so asString normalises it to Y.
		yorn.setValue("1");
		assertEquals(1, yorn.asInt());
		assertEquals("Y", yorn.asString());

		MaxType date = type(MaxType.DATETIME);
		date.setValue("2024-03-05 13:04:05.25");
		// The .25 fraction is kept as 250 ms. asString drops the fraction, so parsing its output
		// again gives the same second ending in 000.
		assertEquals(1709643845250L, date.asDate().getTime());
		MaxType copy = type(MaxType.DATETIME);
		copy.setValue(date.asString());
		assertEquals(1709643845000L, copy.asDate().getTime());

		MaxType integer = type(MaxType.INTEGER);
		try {
			// A fraction is not a valid INTEGER. The failure is an MXApplicationException with
			// group system and key invalidtype.
			integer.setValue("4.5");
			fail();
		} catch (MXApplicationException e) {
			assertEquals("system", e.getErrorGroup());
			assertEquals("invalidtype", e.getErrorKey());
		}
	}

	@Test
	public void messagesFallBackToGroupKeyAndParameters() throws Exception {
		// With no message stored for the group and key, the text is group#key, followed by ": "
		// and the parameters joined with ", " when there are any.
		assertEquals("nogroup#nokey: A, 1", new MXApplicationException("nogroup", "nokey", new Object[] {"A", 1}).getMessage());
		assertEquals("nogroup#nokey", new MXSystemException("nogroup", "nokey", new RuntimeException()).getMessage());
		assertEquals("Line 3 of PO1", new MaxMessage("g", "k", "Line {0} of {1}").getMessage(new Object[] {"3", "PO1"}));
	}

	@Test
	public void mathRoundsAwayBinaryNoise() {
		// Plain doubles give 0.30000000000000004 for 0.1 + 0.2, but MXMath gives exactly 0.3; 1/3
		// is cut to ten decimals.
		assertEquals(0.3, MXMath.add(0.1, 0.2), 0);
		assertEquals(0.1, MXMath.subtract(1.0, 0.9), 0);
		assertEquals(3.3, MXMath.multiply(1.1, 3), 0);
		assertEquals(0.3333333333, MXMath.divide(1, 3), 0);
	}
}

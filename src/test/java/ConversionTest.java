import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConversionTest {
	@Test
	void convertsValuesToAndFromChars()
	{
		assertEquals("\u0001\u002c", DMSerialCommLib.valueToChars(300, 2)) ;
		assertEquals("\u002c\u0001", DMSerialCommLib.valueToCharsReversed(300, 2)) ;
		assertEquals(300, DMSerialCommLib.charsToValue("\u0001\u002c")) ;
		assertEquals("\u00ff", DMSerialCommLib.valueToChars((byte) -1, 1)) ;
	}
}

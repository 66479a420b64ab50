/*
 * Checks UnsignedNumber's hex output for a long and a byte with zero filling off, then on, then
 * off again.
 */
package UnsignedNumberPkg;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UnsignedNumberTest {

    /**
     * ZeroFilled is a static shared by every caller, so resetting it after each test keeps a
     * failed assertion from leaving padding on for later tests.
     */
    @After
    public void ZeroFillOff() {
        UnsignedNumber.ZeroFill(false);
    }

    // Unsigned upper case digits, padded to the type's width only while ZeroFill is on
    @Test
    public void HexDigitsAndZeroFill() {
        assertEquals("FFFFFFFFA00000A0", UnsignedNumber.LongToHexString(0xFFFFFFFFA00000A0L));
        assertEquals("DE", UnsignedNumber.ByteToHexString((byte) 0xDE));
        assertEquals("5", UnsignedNumber.ByteToHexString((byte) 5));
        assertEquals("A0", UnsignedNumber.LongToHexString(0xA0L));
        UnsignedNumber.ZeroFill(true);
        assertEquals("05", UnsignedNumber.ByteToHexString((byte) 5));
        assertEquals("00000000000000A0", UnsignedNumber.LongToHexString(0xA0L));
        UnsignedNumber.ZeroFill(false);
        assertEquals("A0", UnsignedNumber.LongToHexString(0xA0L));
    }
}

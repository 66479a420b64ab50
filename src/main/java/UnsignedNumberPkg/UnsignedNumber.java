package UnsignedNumberPkg;

// Hex digits of numbers read as unsigned, upper case, without "0x"
public class UnsignedNumber {

    static boolean ZeroFilled = false; // pad to the full width of the type

    public static void ZeroFill(boolean zero_fill) {
        ZeroFilled = zero_fill;
    }

    public static String LongToHexString(long value) {
        return Pad(Long.toHexString(value), 16);
    }

    public static String ByteToHexString(byte value) {
        return Pad(Integer.toHexString(value & 0xFF), 2);
    }

    // Upper case, zero filled to width digits while ZeroFill is on
    private static String Pad(String hex, int width) {
        String digits = hex.toUpperCase();
        while (ZeroFilled && digits.length() < width) {
            digits = "0" + digits;
        }
        return digits;
    }
}

/**
 * Converts raw text bytes to chars and classifies letters: byteToChar turns a signed byte into a
 * value from 0 to 255, and decodeChar maps that value to its display char. isLetter, isVowel and
 * isConsonant work on the raw 0 to 255 values, before decoding.
 */
public final class CharUtils {

    /**
     * Bytes 1 to 31 other than 10 become a space; negative bytes regain their unsigned value, e.g.
     * -64 gives 192.
     */
    public static final char byteToChar(int i) {
        if (i > 0 && i < 32 && i != 10) {
            return (char) 32;
        }
        return (char) (i < 0 ? (i & 127) | 128 : i);
    }

    /**
     * Values above 127 get 848 added, e.g. 192 gives 1040, except 184 and 168, which each have
     * their own mapping.
     */
    public static final char decodeChar(char c) {
        if (c > 127) {
            if (c == 184) {
                return (char) 1105;
            }
            if (c == 168) {
                return (char) 1025;
            }
            return (char) (848 + c);
        }
        return c;
    }

    public static final String decodeString(String str) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            buf.append(decodeChar(str.charAt(i)));
        }
        return buf.toString();
    }

    public static final boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || ((c >= 192 && c <= 255) || c == 168 || c == 184);
    }

    public static final boolean isConsonant(char c) {
        return isLetter(c) && !isVowel(c);
    }

    public static final boolean isVowel(char c) {
        if (!isLetter(c)) {
            return false;
        }
        // OR with 32 folds ASCII upper case to lower, e.g. 65 to 97, and 192 to 223 to 224 to 255.
        // 168 folds to 200.
        switch (c | ' ') {
            case 97:
            case 101:
            case 105:
            case 106:
            case 111:
            case 117:
            case 121:
            case 184:
            case 200:
            case 224:
            case 229:
            case 232:
            case 238:
            case 243:
            case 251:
            case 253:
            case 254:
            case 255:
                return true;
            default:
                return false;
        }
    }
}

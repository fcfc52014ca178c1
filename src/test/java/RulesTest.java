/*
 * Pins the byte and character rules of BinaryUtils and CharUtils and how PageCanvas.justifyLine
 * pads a line, each checked on small fixed inputs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The rules that the config, the store and the page layout rest on.
 */
public class RulesTest {
    @Test
    public void binaryUtilsByteOrdersAndDefaults() {
        byte[] buf = new byte[4];
        // writeInt is big-endian: 258 = 1 × 256 + 2 gives the bytes 0, 0, 1, 2.
        BinaryUtils.writeInt(buf, 0, 258);
        assertArrayEquals(new byte[] {0, 0, 1, 2}, buf);
        BinaryUtils.writeInt(buf, 0, -5);
        assertEquals(-5, BinaryUtils.readInt(buf, 0));
        assertEquals("Ёж", BinaryUtils.bytesToString(BinaryUtils.stringToBytes("Ёж"), 0, 5));

        InputStream in = new ByteArrayInputStream(new byte[] {70, 17, 1, 0, (byte) 0xFF, 0x7F, (byte) 200, 9});
        // readIntFromStream is little-endian, unlike writeInt: 70 + 17 × 256 + 1 × 65536 = 69958.
        assertEquals(69958, BinaryUtils.readIntFromStream(in, -1));
        // The short is read low byte first as well: 0xFF, 0x7F gives 0x7FFF = 32767.
        assertEquals(32767, BinaryUtils.readUnsignedShort(in, -1));
        // readByte is unsigned, so byte 200 stays 200.
        assertEquals(200, BinaryUtils.readByte(in, 7));
        assertEquals(9, BinaryUtils.readByte(in, 7));
        // The end of the stream reads as the default
        assertEquals(7, BinaryUtils.readByte(in, 7));
        assertEquals(5, BinaryUtils.readUnsignedShort(in, 5));
        assertEquals(6, BinaryUtils.readIntFromStream(in, 6));
    }

    @Test
    public void charUtilsDecodeWindows1251AndClassifyItsCodes() throws Exception {
        // byteToChar maps a signed byte to its unsigned code, so -32 becomes 224, and it turns a
        // tab into a space.
        assertEquals(224, CharUtils.byteToChar(-32));
        assertEquals(' ', CharUtils.byteToChar(9));
        assertEquals('\n', CharUtils.byteToChar(10));
        assertEquals(0, CharUtils.byteToChar(0));
        String letters = "АЯаяЁё";
        byte[] codes = letters.getBytes("windows-1251");
        for (int i = 0; i < codes.length; i++) {
            assertEquals(letters.charAt(i), CharUtils.decodeChar(CharUtils.byteToChar(codes[i])));
        }
        // The vowel and consonant tests take Windows-1251 codes, which is why the Unicode Я is not
        // a letter.
        assertTrue(CharUtils.isVowel((char) 223));
        assertTrue(CharUtils.isVowel((char) 184));
        assertTrue(CharUtils.isVowel((char) 251));
        assertTrue(CharUtils.isVowel((char) 253));
        assertTrue(CharUtils.isConsonant((char) 225));
        assertFalse(CharUtils.isLetter('-'));
        assertFalse(CharUtils.isLetter('Я'));
    }

    @Test
    public void justifyLineFillsGapsFromTheRightAndKeepsTheIndent() {
        StringBuffer line = new StringBuffer("  ab cd ef");
        PageCanvas.justifyLine(line, 5);
        // Five spaces fill two gaps from the right, three to the last gap and two to the first,
        // while the leading indent is untouched.
        assertEquals("  ab   cd    ef", line.toString());
        line = new StringBuffer("  abc");
        // With no gap between words, the line stays as it was.
        PageCanvas.justifyLine(line, 3);
        assertEquals("  abc", line.toString());
    }
}

/*
 * Checks Edc.build against fixed reference values: the 16-byte header, the four EDC bytes, and a
 * CRC32 of the whole sector, which also covers the P and Q parity. It builds one sector from zero
 * data at LBA 0 and a second from a counting pattern read at a nonzero offset.
 */
package lg30.annet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

class EdcTest {

    /**
     * One CRC32 over all Engine.SEC bytes fingerprints the parity area that is not compared byte
     * by byte.
     */
    private static long crc(byte[] b) { CRC32 c = new CRC32(); c.update(b); return c.getValue(); }

    @Test
    void buildsMode1SectorsMatchingReferenceValues() {
        byte[] s = new byte[Engine.SEC];
        Edc.build(s, 0, new byte[2048], 0);
        // LBA 0 plus 150 is 150 frames, which is 0 minutes, 2 seconds and 0 frames, so the address
        // bytes are 0, 2, 0, followed by mode 1.
        assertArrayEquals(new byte[] {0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 2, 0, 1}, Arrays.copyOf(s, 16));
        assertArrayEquals(new byte[] {(byte) 0xC5, 0x13, 0x68, 0x2B}, Arrays.copyOfRange(s, 2064, 2068));
        assertEquals(3509244739L, crc(s));

        byte[] data = new byte[4096];
        for (int k = 0; k < 2048; k++) data[1000 + k] = (byte) k;
        // 15414 + 150 = 15564, which gives 3 minutes (13500), then 2064 / 75 = 27 seconds with 39
        // frames left, so the BCD address is 03 27 39.
        Edc.build(s, 15414, data, 1000);
        assertArrayEquals(new byte[] {3, 0x27, 0x39, 1}, Arrays.copyOfRange(s, 12, 16));
        assertArrayEquals(new byte[] {0x5D, (byte) 0xAD, 0x12, (byte) 0xF1}, Arrays.copyOfRange(s, 2064, 2068));
        assertEquals(3295504943L, crc(s));
    }
}

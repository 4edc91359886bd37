/*
 * Builds one raw CD-ROM Mode 1 sector (ECMA-130): sync, BCD address, mode byte, 2048 bytes of user
 * data, the EDC over bytes 0-2063, then the Reed-Solomon P and Q parity over bytes 12 onward.
 */
package lg30.annet;

final class Edc {

    private Edc() {}

    /** EDC : CRC 32 bits reflechi, polynome 0xD8018001. ECC : GF(2^8), polynome 0x11D. */
    private static final int[] EDC = new int[256];
    private static final byte[] F = new byte[256], B = new byte[256];
    static {
        for (int i = 0; i < 256; i++) {
            int e = i;
            for (int k = 0; k < 8; k++) e = (e >>> 1) ^ ((e & 1) != 0 ? 0xD8018001 : 0);
            EDC[i] = e;
            // F multiplies by alpha; B divides by (1 + alpha), so B[i ^ F[i]] = i.
            int f = (i << 1) ^ ((i & 0x80) != 0 ? 0x11D : 0);
            F[i] = (byte) f;
            B[i ^ f] = (byte) i;
        }
    }

    /** Remplit les 2352 octets de sector pour le secteur lba de la piste, donnees prises a offset. */
    static void build(byte[] sector, int lba, byte[] data, int offset) {
        sector[0] = 0;
        for (int i = 1; i <= 10; i++) sector[i] = (byte) 0xFF;
        sector[11] = 0;
        int a = lba + 150;
        sector[12] = bcd(a / (75 * 60));
        sector[13] = bcd(a / 75 % 60);
        sector[14] = bcd(a % 75);
        sector[15] = 1;
        System.arraycopy(data, offset, sector, 16, 2048);

        int edc = 0;
        for (int i = 0; i < 2064; i++) edc = (edc >>> 8) ^ EDC[(edc ^ sector[i]) & 0xFF];
        for (int i = 0; i < 4; i++) sector[2064 + i] = (byte) (edc >>> (8 * i));
        for (int i = 2068; i < 2076; i++) sector[i] = 0;

        // P : 86 colonnes de 24 octets (pas 86) ; Q : 52 diagonales de 43 octets (pas 88, modulo 2236).
        ecc(sector, 86, 24, 2, 86, 2076);
        ecc(sector, 52, 43, 86, 88, 2248);
    }

    private static byte bcd(int v) { return (byte) ((v / 10) << 4 | v % 10); }

    private static void ecc(byte[] s, int majors, int minors, int majorStep, int minorStep, int dest) {
        int size = majors * minors;
        for (int major = 0; major < majors; major++) {
            int idx = (major >> 1) * majorStep + (major & 1);
            int ea = 0, eb = 0;
            for (int minor = 0; minor < minors; minor++) {
                int v = s[12 + idx] & 0xFF;
                idx += minorStep;
                if (idx >= size) idx -= size;
                ea = F[ea ^ v] & 0xFF;
                eb ^= v;
            }
            ea = B[(F[ea] & 0xFF) ^ eb] & 0xFF;
            s[dest + major] = (byte) ea;
            s[dest + majors + major] = (byte) (ea ^ eb);
        }
    }
}

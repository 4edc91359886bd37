/*
 * Runs Engine.run end to end on a three-track source, once with variant 'A' and once with 'B',
 * then checks the output .bin files, the rewritten .cue and the last log line. The source holds a
 * track 01 of T01_SIZE and two tracks, 02 and 12, that share one two-sector byte pattern. The log
 * keeps every line in a list that the tests read afterwards. A separate test decodes two Ogg
 * resources through Engine.decodeOgg.
 */
package lg30.annet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineRunTest {

    @TempDir Path dir;
    /**
     * Filled by the log below and read at the end of each run test; progress reports are ignored.
     */
    final List<String> lines = new ArrayList<>();
    final Engine.Log log = new Engine.Log() {
        public void line(String s) { lines.add(s); }
        public void progress(double frac) {}
    };

    /**
     * A .cue with a sparse track 01 of the checked size, a data track 02 named with one digit and
     * an audio track 12 named without a track suffix.
     */
    private Engine.Source source() throws IOException {
        Path in = Files.createDirectories(dir.resolve("in"));
        try (RandomAccessFile r = new RandomAccessFile(in.resolve("g (Track 01).bin").toFile(), "rw")) {
            r.setLength(Engine.T01_SIZE);
        }
        // i * 7 wraps into a byte pattern that is nonzero across the two sectors, so a copied file
        // can be told from an empty one.
        byte[] t = new byte[2 * Engine.SEC];
        for (int i = 0; i < t.length; i++) t[i] = (byte) (i * 7);
        Files.write(in.resolve("g (Track 2).bin"), t);
        Files.write(in.resolve("voice.bin"), t);
        Files.write(in.resolve("g.cue"), List.of(
            "FILE \"g (Track 01).bin\" BINARY", "  TRACK 01 MODE1/2352", "    INDEX 01 00:00:00",
            "FILE \"g (Track 2).bin\" BINARY", "  TRACK 02 AUDIO", "    INDEX 01 00:00:00",
            "FILE \"voice.bin\" BINARY", "  TRACK 12 AUDIO", "    INDEX 00 00:00:00",
            "    INDEX 01 00:02:00"));
        return Engine.readCue(in.resolve("g.cue").toFile());
    }

    private static byte[] sector(File f, int i) throws IOException {
        byte[] b = new byte[Engine.SEC];
        // The cast to long comes before the multiply so that large sector indices cannot overflow
        // int when computing the seek offset.
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) { r.seek((long) i * Engine.SEC); r.readFully(b); }
        return b;
    }

    @Test
    void variantARebuildsTrack01AndCopiesTheRest() throws IOException {
        Engine.Source s = source();
        File dest = Engine.run(s, 'A', dir.resolve("out").toFile(), log);
        // Output files are found by suffix; the input named "Track 2" must come out as "(Track
        // 02).bin", as the later lookup shows.
        File[] t01 = dest.listFiles((d, n) -> n.endsWith("(Track 01).bin"));
        assertEquals((Engine.COMMON + 2) * (long) Engine.SEC, t01[0].length());
        byte[] expected = new byte[Engine.SEC];
        // 15375 + 150 = 15525, which is 3 minutes (13500), then 2025 / 75 = 27 seconds with 0
        // frames, hence header 03 27 00; the whole patched sector must equal a rebuilt sector of
        // zero data.
        Edc.build(expected, 15375, new byte[2048], 0);
        byte[] patched = sector(t01[0], 15375);
        assertArrayEquals(new byte[] {3, 0x27, 0x00, 1}, Arrays.copyOfRange(patched, 12, 16));
        assertArrayEquals(expected, patched);
        byte[] fmv = sector(t01[0], Engine.COMMON + 1);
        // 03:27:40 is 13500 + 2025 + 40 = 15565 frames, so this sector is addressed as LBA 15415.
        assertArrayEquals(new byte[] {3, 0x27, 0x40, 1}, Arrays.copyOfRange(fmv, 12, 16));
        File t02 = dest.listFiles((d, n) -> n.endsWith("(Track 02).bin"))[0];
        assertArrayEquals(Files.readAllBytes(s.tracks.get(2).toPath()), Files.readAllBytes(t02.toPath()));
        // The .cue is read as ISO-8859-1 and split on CRLF, and each quoted FILE name must exist
        // in the output directory.
        String cue = Files.readString(new File(dest, dest.getName() + ".cue").toPath(), StandardCharsets.ISO_8859_1);
        for (String l : cue.split("\r\n"))
            if (l.startsWith("FILE")) assertTrue(new File(dest, l.split("\"")[1]).isFile(), l);
        assertTrue(lines.get(lines.size() - 1).startsWith("Termine : "));
    }

    @Test
    void variantBWritesDecodedVoiceTracksWithoutPregap() throws IOException {
        Engine.Source s = source();
        File dest = Engine.run(s, 'B', dir.resolve("out").toFile(), log);
        String voices;
        try (InputStream in = Engine.class.getResourceAsStream("/voices.txt")) { voices = new String(in.readAllBytes()); }
        // Each voices.txt line holds a track number and a length; the expected size of track 12 is
        // the second field of the line starting with "12 ".
        long len = Long.parseLong(voices.lines().filter(l -> l.startsWith("12 ")).findFirst().get().split(" ")[1]);
        assertEquals(len, dest.listFiles((d, n) -> n.endsWith("(Track 12).bin"))[0].length());
        File t02 = dest.listFiles((d, n) -> n.endsWith("(Track 02).bin"))[0];
        assertArrayEquals(Files.readAllBytes(s.tracks.get(2).toPath()), Files.readAllBytes(t02.toPath()));
        String cue = Files.readString(new File(dest, dest.getName() + ".cue").toPath(), StandardCharsets.ISO_8859_1);
        // Only the text from TRACK 12 onward is checked: the source gave INDEX 00 and then INDEX
        // 01 at 00:02:00, while the output must have no INDEX 00 and must start INDEX 01 at
        // 00:00:00.
        String t12 = cue.substring(cue.indexOf("TRACK 12"));
        assertFalse(t12.contains("INDEX 00"));
        assertTrue(t12.contains("INDEX 01 00:00:00"));
        assertTrue(lines.get(lines.size() - 1).startsWith("Termine : "));
    }

    @Test
    void decodeOggGivesStereoPcmAndRefusesMono() throws IOException {
        // The stereo file only needs to yield some nonzero PCM byte; the mono file, given the same
        // second argument, must fail with the stereo message.
        byte[] pcm = Engine.decodeOgg(getClass().getResourceAsStream("/tone.ogg").readAllBytes(), 35280);
        int nonZero = 0;
        for (byte b : pcm) if (b != 0) nonZero++;
        assertTrue(nonZero > 0);
        byte[] mono = getClass().getResourceAsStream("/mono.ogg").readAllBytes();
        assertEquals("Ogg : stereo attendu",
            assertThrows(IOException.class, () -> Engine.decodeOgg(mono, 35280)).getMessage());
    }
}

/*
 * Tests Engine.readCue and Engine.checkTrack01 against inputs written into a temporary directory.
 * The cue helper writes the given lines as x.cue, and bin creates a named file of a chosen length.
 * Each test builds its inputs with these two helpers, then calls the engine and checks either the
 * returned track map, the exception message or the false result.
 */
package lg30.annet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CueTest {

    /**
     * JUnit supplies a fresh directory per test; within one test a second cue() call replaces the
     * earlier x.cue, since Files.write truncates by default.
     */
    @TempDir Path dir;

    private File cue(String... lines) throws IOException {
        return Files.write(dir.resolve("x.cue"), List.of(lines)).toFile();
    }

    private File bin(String name, long length) throws IOException {
        File f = dir.resolve(name).toFile();
        // setLength sizes the file without writing any data, so a file of exactly T01_SIZE, or one
        // byte short, costs nothing to create.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(length); }
        return f;
    }

    @Test
    void readCueMapsEachTrackToItsFile() throws IOException {
        File a = bin("a.bin", 10), b = bin("b.bin", 10), c = bin("c.bin", 10);
        Engine.Source s = Engine.readCue(cue("FILE \"a.bin\" BINARY", "  TRACK 01 MODE2/2352",
            "FILE \"b.bin\" BINARY", "  TRACK 02 AUDIO", "FILE \"c.bin\" BINARY", "  TRACK 03 AUDIO"));
        // Checking keys and then values in the same order ties each track number to the FILE line
        // just above its TRACK line.
        assertEquals(List.of(1, 2, 3), List.copyOf(s.tracks.keySet()));
        assertEquals(List.of(a, b, c), List.copyOf(s.tracks.values()));
    }

    @Test
    void readCueRefusesMissingTrack01OrMissingBin() throws IOException {
        // Only b.bin exists, so the first .cue fails because track 01 is absent rather than
        // because a file is missing, while the second .cue names a.bin, which was never created.
        bin("b.bin", 10);
        IOException e = assertThrows(IOException.class,
            () -> Engine.readCue(cue("FILE \"b.bin\" BINARY", "  TRACK 02 AUDIO")));
        assertEquals("Piste 01 introuvable dans le .cue", e.getMessage());
        e = assertThrows(IOException.class,
            () -> Engine.readCue(cue("FILE \"a.bin\" BINARY", "  TRACK 01 MODE2/2352")));
        assertEquals("Fichier manquant : a.bin", e.getMessage());
    }

    @Test
    void checkTrack01RefusesWrongSizeAndWrongCrc() throws IOException {
        assertFalse(Engine.checkTrack01(bin("short.bin", Engine.T01_SIZE - 1), null));
        // This file has the exact size, so its rejection must come from the content check, not the
        // length check.
        assertFalse(Engine.checkTrack01(bin("zeros.bin", Engine.T01_SIZE), null));
    }
}

/*
 * Builds a patched copy of a disc image described by a .cue sheet and writes it to a new folder.
 * readCue parses the sheet into a Source that maps each track number to its .bin file, and
 * checkTrack01 can confirm that track 01 matches by size and CRC32. run then writes every track in
 * ascending order: track 01 is rebuilt sector by sector from bundled patch resources, selected
 * tracks of variant 'B' are replaced by decoded Ogg Vorbis audio, and the rest are copied as they
 * are. Finally the .cue lines are rewritten to point at the new file names.
 */
package lg30.annet;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class Engine {

    /**
     * Receives text messages and an overall completion fraction; run scales track 01's own
     * progress into that track's share before passing it on.
     */
    public interface Log { void line(String s); void progress(double frac); }

    public static final class Source {
        public File cue, dir;
        public String base;
        /**
         * A TreeMap keeps the tracks in ascending number order, which run relies on for its write
         * order and its progress steps.
         */
        public Map<Integer,File> tracks = new TreeMap<>(); // n° piste -> .bin
        public List<String> cueLines;
    }

    /**
     * Throws IOException unless track 1 was found and every referenced .bin exists as a regular
     * file.
     */
    public static Source readCue(File cue) throws IOException {
        Source s = new Source();
        s.cue = cue;
        s.dir = cue.getParentFile();
        s.cueLines = Files.readAllLines(cue.toPath(), StandardCharsets.ISO_8859_1);
        // The FILE pattern is matched against the trimmed line, while the TRACK pattern itself
        // allows leading spaces on the raw line.
        Pattern pFile = Pattern.compile("FILE\\s+\"(.*)\"\\s+BINARY.*", Pattern.CASE_INSENSITIVE);
        Pattern pTrack = Pattern.compile("\\s*TRACK\\s+(\\d+)\\s+.*", Pattern.CASE_INSENSITIVE);
        String cur = null;
        for (String l : s.cueLines) {
            Matcher m = pFile.matcher(l.trim());
            if (m.matches()) { cur = m.group(1); continue; }
            Matcher t = pTrack.matcher(l);
            // A FILE name is paired only with the first TRACK that follows it, because cur is
            // cleared afterwards; if a track number repeats, the later entry replaces the earlier
            // one.
            if (t.matches() && cur != null) {
                s.tracks.put(Integer.parseInt(t.group(1)), new File(s.dir, cur));
                cur = null;
            }
        }
        if (!s.tracks.containsKey(1)) throw new IOException("Piste 01 introuvable dans le .cue");
        for (Map.Entry<Integer,File> e : s.tracks.entrySet())
            if (!e.getValue().isFile())
                throw new IOException("Fichier manquant : " + e.getValue().getName());
        return s;
    }

    /**
     * SEC is the size of one raw sector in bytes. T01_SIZE is SEC times T01_SECTORS, computed in
     * long arithmetic.
     */
    public static final int SEC = 2352, COMMON = 15414, T01_SECTORS = 15375;
    public static final long T01_SIZE = SEC * (long) T01_SECTORS; // 36 162 000
    public static final long T01_CRC = 2016392988L;     // CRC32 des 15375 secteurs

    /**
     * Verifie que la piste 01 correspond a la version attendue :
     * d'abord par taille, puis par CRC32 uniquement si la taille correspond.
     */
    public static boolean checkTrack01(File f, Log log) throws IOException {
        // A size mismatch returns false at once, so the whole file is read and hashed only when
        // the length already matches.
        if (f.length() != T01_SIZE) return false;
        CRC32 crc = new CRC32();
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(f)) {
            int n; while ((n = in.read(buf)) > 0) crc.update(buf, 0, n);
        }
        return crc.getValue() == T01_CRC;
    }

    /**
     * Loads a classpath resource in full from the jar root and throws FileNotFoundException if it
     * is absent.
     */
    private static byte[] res(String name) throws IOException {
        try (InputStream in = Engine.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new FileNotFoundException("ressource " + name);
            return in.readAllBytes();
        }
    }

    /** Ecrit la piste 01 patchee (variante 'A' ou 'B') vers out. */
    static void writeTrack01(File src, File out, char variant, Log log) throws IOException {
        // patchs : index secteur -> donnees utilisateur 2048 octets
        byte[] pack = res(variant + ".pack");
        DataInputStream pin = new DataInputStream(new ByteArrayInputStream(pack));
        // The pack starts with two big-endian ints: the number of patch records and the total
        // number of sectors to write. Each record that follows is an int sector index plus 2048
        // bytes of user data.
        int n = pin.readInt(), total = pin.readInt();
        TreeMap<Integer,byte[]> patches = new TreeMap<>();
        for (int i = 0; i < n; i++) {
            int idx = pin.readInt();
            byte[] u = new byte[2048];
            pin.readFully(u);
            patches.put(idx, u);
        }
        byte[] fmv = res("fmv.bin"); // secteurs a partir de COMMON

        byte[] sector = new byte[SEC];
        try (RandomAccessFile in = new RandomAccessFile(src, "r");
             OutputStream fo = new BufferedOutputStream(new FileOutputStream(out), 1 << 20)) {
            // The output has exactly total sectors, whatever the source length. A patch entry
            // takes priority, then fmv.bin data for indexes from COMMON upward, and otherwise the
            // raw sector is copied from the source at offset i * SEC.
            for (int i = 0; i < total; i++) {
                byte[] patched = patches.get(i);
                if (patched != null) {
                    Edc.build(sector, i, patched, 0);
                    fo.write(sector);
                } else if (i >= COMMON) {
                    // The fmv.bin data starts at sector COMMON, so for i = COMMON + 2 the 2048
                    // bytes are read from offset 4096.
                    Edc.build(sector, i, fmv, (i - COMMON) * 2048);
                    fo.write(sector);
                } else {
                    in.seek((long) i * SEC);
                    in.readFully(sector);
                    fo.write(sector);
                }
                // Progress is reported once every 1024 sectors (i = 0, 1024, 2048, ...), which
                // keeps the callbacks infrequent.
                if ((i & 0x3FF) == 0) log.progress((double) i / total);
            }
        }
    }

    /** Decode un flux Ogg Vorbis stereo en PCM 16 bits signes little-endian. */
    static byte[] decodeOgg(byte[] ogg, int pcmLenCapacity) throws IOException {
        SyncState oy = new SyncState();
        StreamState os = new StreamState();
        Page og = new Page();
        Packet op = new Packet();
        Info vi = new Info();
        Comment vc = new Comment();
        DspState vd = new DspState();
        Block vb = new Block(vd);
        // The output buffer has a fixed size given by the caller. Samples beyond it are dropped,
        // and bytes that are never reached stay zero.
        byte[] out = new byte[pcmLenCapacity];
        int outPos = 0, inPos = 0;
        oy.init();
        // Compressed input is fed to the sync layer in chunks of at most 4096 bytes, and inPos
        // tracks how much has been consumed.
        int idx = oy.buffer(4096);
        int chunk = Math.min(4096, ogg.length - inPos);
        System.arraycopy(ogg, inPos, oy.data, idx, chunk); inPos += chunk;
        oy.wrote(chunk);
        if (oy.pageout(og) != 1) throw new IOException("Ogg invalide");
        os.init(og.serialno());
        vi.init(); vc.init();
        // The first page must yield the identification header packet. The loop below then collects
        // the two remaining header packets, reading more input whenever the buffered pages run
        // out.
        if (os.pagein(og) < 0 || os.packetout(op) != 1 || vi.synthesis_headerin(vc, op) < 0)
            throw new IOException("Ogg invalide (en-tete)");
        int hdrPackets = 0;
        while (hdrPackets < 2) {
            while (hdrPackets < 2) {
                int r = oy.pageout(og);
                if (r == 0) break;
                if (r == 1) {
                    os.pagein(og);
                    while (hdrPackets < 2) {
                        int pr = os.packetout(op);
                        if (pr == 0) break;
                        if (pr == -1) throw new IOException("Ogg corrompu");
                        vi.synthesis_headerin(vc, op);
                        hdrPackets++;
                    }
                }
            }
            if (hdrPackets < 2) {
                idx = oy.buffer(4096);
                chunk = Math.min(4096, ogg.length - inPos);
                if (chunk <= 0) throw new IOException("Ogg tronque");
                System.arraycopy(ogg, inPos, oy.data, idx, chunk); inPos += chunk;
                oy.wrote(chunk);
            }
        }
        vd.synthesis_init(vi);
        vb.init(vd);
        int channels = vi.channels;
        // Only two-channel streams are accepted, because the output is written as interleaved
        // left/right sample pairs.
        if (channels != 2) throw new IOException("Ogg : stereo attendu");
        float[][][] pcm = new float[1][][];
        int[] index = new int[channels];
        boolean eos = false;
        while (!eos) {
            while (!eos) {
                int r = oy.pageout(og);
                if (r == 0) break;
                // A result of -1 from pageout marks a gap or resync in the data; that page is
                // skipped and the next one is tried.
                if (r == -1) continue;
                os.pagein(og);
                while (true) {
                    int pr = os.packetout(op);
                    // Once a page's packets are used up, decoding ends if that page carries the
                    // end-of-stream flag.
                    if (pr == 0) { if (og.eos() != 0) eos = true; break; }
                    if (pr == -1) continue;
                    if (vb.synthesis(op) == 0) vd.synthesis_blockin(vb);
                    int sl;
                    while ((sl = vd.synthesis_pcmout(pcm, index)) > 0) {
                        float[][] chs = pcm[0];
                        for (int i = 0; i < sl; i++)
                            for (int ch = 0; ch < channels; ch++) {
                                // Each float sample is scaled, rounded half up and clamped. For
                                // example, 1.0 gives floor(32767.5) = 32767, and -1.0 gives
                                // floor(-32766.5) = -32767.
                                int s = (int) Math.floor(chs[ch][index[ch] + i] * 32767.0 + 0.5);
                                if (s > 32767) s = 32767;
                                if (s < -32768) s = -32768;
                                // Each sample is stored as two bytes, low byte first, and only if
                                // both bytes fit in the buffer.
                                if (outPos + 1 < out.length) {
                                    out[outPos++] = (byte) s;
                                    out[outPos++] = (byte) (s >> 8);
                                }
                            }
                        vd.synthesis_read(sl);
                    }
                }
            }
            if (!eos) {
                idx = oy.buffer(4096);
                chunk = Math.min(4096, ogg.length - inPos);
                // If the input runs out before an end-of-stream page, decoding simply stops and
                // returns what was produced so far.
                if (chunk <= 0) break;
                System.arraycopy(ogg, inPos, oy.data, idx, chunk); inPos += chunk;
                oy.wrote(chunk);
            }
        }
        return out;
    }

    /** Produit le jeu de fichiers. Variante 'A' = japonais (audio d'origine). */
    public static File run(Source s, char variant, File outRoot, Log log) throws IOException {
        String base = variant == 'A' ? "Annett Futatabi (Japan) (Francais)"
                                     : "Annet Returns (USA) (Francais)";
        File dest = new File(outRoot, base);
        if (!dest.exists() && !dest.mkdirs()) throw new IOException("Impossible de creer " + dest);

        // Both the track list and the .cue lines come from the Source, so run must be given a
        // Source built by readCue.
        List<Integer> tracks = new ArrayList<>(s.tracks.keySet());
        // Variante B : pistes vocales remplacees par de l'Ogg decode
        Map<Integer,Integer> ogg = new HashMap<>(); // piste -> longueur PCM
        if (variant == 'B') {
            // Each line of voices.txt should contain a track number and its PCM byte length
            // separated by one space. Any line that does not split into exactly two fields is
            // ignored.
            for (String l : new String(res("voices.txt")).split("\\R")) {
                String[] p = l.trim().split(" ");
                if (p.length == 2) ogg.put(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            }
        }

        int done = 0;
        Map<File,String> names = new HashMap<>(); // .bin source -> nom ecrit
        for (int n : tracks) {
            File dst = new File(dest, String.format("%s (Track %02d).bin", base, n));
            names.put(s.tracks.get(n), dst.getName());
            // Each track gets an equal share of the overall progress. With 4 tracks, track 01 at
            // half done reports 0 + (0.25 - 0) * 0.5 = 0.125.
            double f0 = (double) done / tracks.size();
            double f1 = (double) (done + 1) / tracks.size();
            if (n == 1) {
                log.line("Piste 01 : application des correctifs (sous-titres, menu, bonus, lecteur video)...");
                writeTrack01(s.tracks.get(1), dst, variant, new Log() {
                    public void line(String t){ log.line(t); }
                    public void progress(double frac){ log.progress(f0 + (f1 - f0) * frac); }
                });
            } else if (variant == 'B' && ogg.containsKey(n)) {
                log.line(String.format("Piste %02d : voix americaines (decodage Ogg Vorbis)...", n));
                byte[] pcm = decodeOgg(res(String.format("ogg/t%d.ogg", n)), ogg.get(n));
                Files.write(dst.toPath(), pcm);
            } else {
                log.line(String.format("Piste %02d : copie...", n));
                Files.copy(s.tracks.get(n).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The fraction is reported again after each track, so copied and decoded tracks also
            // move the progress forward.
            log.progress(f1); done++;
        }

        // Cue : reecrit le nom des FILE ; pour la variante B, INDEX 01 a 00:00:00 sans INDEX 00
        List<String> out = new ArrayList<>();
        int cur = 0;
        // Each FILE line that readCue paired with a track is renamed to the file written for that
        // track, "<base> (Track NN).bin"; any other FILE line passes through unchanged.
        Pattern pf = Pattern.compile("(\\s*FILE\\s+\")(.*)(\"\\s+BINARY.*)", Pattern.CASE_INSENSITIVE);
        Pattern pt = Pattern.compile("\\s*TRACK\\s+(\\d+)\\s+.*", Pattern.CASE_INSENSITIVE);
        for (String l : s.cueLines) {
            Matcher m = pf.matcher(l);
            if (m.matches()) {
                String name = names.get(new File(s.dir, m.group(2)));
                out.add(name == null ? l : m.group(1) + name + m.group(3));
                continue;
            }
            Matcher t = pt.matcher(l);
            // cur remembers the most recent TRACK number, so the INDEX lines that follow are
            // handled according to that track.
            if (t.matches()) cur = Integer.parseInt(t.group(1));
            String body = l.trim();
            // The decoded audio is written from its first sample, so INDEX 01 is moved to the
            // start of the file.
            if (variant == 'B' && ogg.containsKey(cur)) {
                if (body.startsWith("INDEX 00")) continue;    // pas de pregap
                if (body.startsWith("INDEX 01")) { out.add("    INDEX 01 00:00:00"); continue; }
            }
            out.add(l);
        }
        // Lines are joined with CRLF endings and encoded as ISO-8859-1, the same charset readCue
        // used to read them.
        Files.write(new File(dest, base + ".cue").toPath(),
                (String.join("\r\n", out) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

        log.line("Termine : " + dest.getAbsolutePath());
        return dest;
    }
}

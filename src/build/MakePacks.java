/*
 * Builds the binary sprite packs from their text descriptions, one pack for each .txt file of the
 * input folder. main hands each file to read, which parses it line by line. read collects a
 * block's frames and animations until the next block line or the end of the file, then block
 * encodes them. main writes the offset table with put and appends the block bytes in order. check
 * turns every broken rule into an IOException, which read prefixes with the file and line, so the
 * build stops at the first error.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Turns every NAME.txt of a folder into NAME (no extension), the offset-table sprite pack that
 * GameCanvas.loadOffsetTable reads: u16 little-endian count K+1, then K+1 u32 little-endian
 * offsets (block i spans offsets[i]..offsets[i+1]; offsets count from the first byte after the
 * table, so offsets[0] is 0 and the last one is the length of the data), then the K blocks.
 * Each block has the layout Sprite.load reads (see Sprite.java).
 *
 * Usage: java src/build/MakePacks.java src/main/packs <outDir>
 *
 * Text layout ('#' starts a comment to the end of the line; blank lines are skipped):
 *   block B [label]            starts block B (0, 1, 2 ... with no gap); the label is free text
 *   frame F W H OX OY          frame F: width, height, and its top-left corner relative to the
 *                              point it is drawn at
 *   frames F-G W H OX OY       frames F to G, all alike
 *   anim A f:d f:d ...         animation A: steps of frame f shown for d ticks
 *   anims A-B f:d ...          animations A to B, all alike
 * Frames and animations of a block are numbered 0, 1, 2 ... with no gap; a wrong number, a step
 * naming a missing frame, or a value out of range stops the build.
 */
public class MakePacks {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (DirectoryStream<Path> txts = Files.newDirectoryStream(in, "*.txt")) {
            for (Path txt : txts) {
                List<byte[]> blocks = read(txt);
                ByteArrayOutputStream pack = new ByteArrayOutputStream();
                // The count is K+1 because the table also holds the end offset: for blocks of 10
                // and 6 bytes it writes 3, then 0, 10 and 16.
                put(pack, blocks.size() + 1, 2);
                int offset = 0;
                put(pack, offset, 4);
                for (byte[] b : blocks) put(pack, offset += b.length, 4);
                for (byte[] b : blocks) pack.write(b);
                // Only a trailing .txt is cut, so hud.txt becomes hud.
                String name = txt.getFileName().toString().replaceFirst("\\.txt$", "");
                Files.write(out.resolve(name), pack.toByteArray());
                System.out.println(name + ": " + blocks.size() + " blocks");
            }
        }
    }

    static List<byte[]> read(Path txt) throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        List<int[]> frames = null;
        List<int[]> anims = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(txt, StandardCharsets.UTF_8)) {
            lineNo++;
            // The '#' comment is dropped before trimming and splitting, so a blank or comment-only
            // line splits to a single empty word, which the next line skips.
            String[] w = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            String where = txt + ":" + lineNo + ": ";
            try {
                if (w[0].equals("block")) {
                    // A block line first flushes the previous block, so its number must equal the
                    // count of blocks already built: the first is 0, the next 1.
                    if (frames != null) blocks.add(block(frames, anims));
                    check(Integer.parseInt(w[1]) == blocks.size(), "expected block " + blocks.size());
                    frames = new ArrayList<>();
                    anims = new ArrayList<>();
                    continue;
                }
                check(frames != null, "no block line before this one");
                // A missing second word throws ArrayIndexOutOfBoundsException here, which the
                // catch below reports with the line, like any other parse error.
                int[] range = range(w[1]);
                if (w[0].equals("frame") || w[0].equals("frames")) {
                    check(w.length == 6, "want: " + w[0] + " F W H OX OY");
                    check(range[0] == frames.size(), "expected frame " + frames.size());
                    int[] f = new int[4];
                    for (int i = 0; i < 4; i++) f[i] = Integer.parseInt(w[i + 2]);
                    // Every frame of a range gets the same four values, so frames 2-4 with 8 8 0 0
                    // add three equal entries.
                    for (int i = range[0]; i <= range[1]; i++) frames.add(f);
                } else if (w[0].equals("anim") || w[0].equals("anims")) {
                    check(range[0] == anims.size(), "expected anim " + anims.size());
                    // Each f:d word after the keyword and the range gives two ints: word i lands
                    // at steps[2i-4] and steps[2i-3], so the third word fills steps 0 and 1.
                    int[] steps = new int[2 * (w.length - 2)];
                    for (int i = 2; i < w.length; i++) {
                        String[] fd = w[i].split(":");
                        steps[2 * i - 4] = Integer.parseInt(fd[0]);
                        steps[2 * i - 3] = Integer.parseInt(fd[1]);
                        // A step may only name a frame listed earlier in the same block.
                        check(steps[2 * i - 4] < frames.size(), "no frame " + fd[0] + " (list frames first)");
                        check(steps[2 * i - 3] >= 1 && steps[2 * i - 3] <= 255, "duration 1..255");
                    }
                    for (int i = range[0]; i <= range[1]; i++) anims.add(steps);
                } else {
                    throw new IOException("unknown keyword " + w[0]);
                }
            } catch (RuntimeException | IOException e) {
                throw new IOException(where + e.getMessage() + ": " + line.trim());
            }
        }
        // The last block has no block line after it, so it is flushed here; a file with no block
        // line gives an empty list and a pack with only the offset 0.
        if (frames != null) blocks.add(block(frames, anims));
        return blocks;
    }

    static int[] range(String s) {
        String[] p = s.split("-");
        // A single number n gives {n, n}; 2-5 gives {2, 5}.
        int[] r = {Integer.parseInt(p[0]), Integer.parseInt(p[p.length - 1])};
        if (p.length > 2 || r[1] < r[0]) throw new IllegalArgumentException("bad range " + s);
        return r;
    }

    static byte[] block(List<int[]> frames, List<int[]> anims) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each count is written as one byte, hence the limit of 255.
        check(frames.size() <= 255 && anims.size() <= 255, "at most 255 frames and 255 anims a block");
        b.write(frames.size());
        // Each frame writes four s16 values, eight bytes, the stride Sprite.load steps by.
        for (int[] f : frames)
            for (int v : f) {
                check(v >= -32768 && v <= 32767, "value out of s16 range: " + v);
                put(b, v, 2);
            }
        b.write(anims.size());
        for (int[] a : anims) {
            check(a.length / 2 <= 255, "at most 255 steps an anim");
            b.write(a.length / 2);
            for (int v : a) b.write(v);
        }
        return b.toByteArray();
    }

    static void put(OutputStream o, int v, int bytes) throws IOException {
        // Writes the lowest byte first; OutputStream.write keeps only the low eight bits, so 300
        // over two bytes gives 0x2C then 0x01, and -1 gives 0xFF 0xFF.
        for (int i = 0; i < bytes; i++) o.write(v >> 8 * i);
    }

    static void check(boolean ok, String error) throws IOException {
        if (!ok) throw new IOException(error);
    }
}

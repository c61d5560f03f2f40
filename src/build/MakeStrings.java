/*
 * Compiles the numbered text files of a folder into binary string tables, one .str file each. main
 * calls read, which checks each entry's index and hands the text after the bar to unescape. main
 * then writes the count and each entry's length and bytes through u16. Lengths are counted in
 * characters after unescaping; they match the byte count only because a character above 0xFF stops
 * the build.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Turns every NAME.txt of a folder into NAME.str, the string table format that
 * GameCanvas.loadStringTable reads: u16 little-endian count, then for each entry a u16
 * little-endian length and that many bytes, one byte a character (Latin-1).
 *
 * Usage: java src/build/MakeStrings.java src/main/text <outDir>
 *
 * Text layout (UTF-8, only characters up to U+00FF):
 *   - a line that starts with '#', and a blank line, is skipped;
 *   - every other line is one entry, written "INDEX|text". INDEX counts 0, 1, 2 ... with no
 *     gap; a wrong index stops the build, so line "N|" always holds entry N;
 *   - the text is everything after the first '|', with trailing blanks dropped. "N|" alone
 *     is an empty entry. Escapes: \s a space (for a space the code needs at an end),
 *     \n a newline, \\ a backslash.
 */
public class MakeStrings {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (DirectoryStream<Path> txts = Files.newDirectoryStream(in, "*.txt")) {
            for (Path txt : txts) {
                String name = txt.getFileName().toString().replaceFirst("\\.txt$", ".str");
                List<String> entries = read(txt);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                u16(bytes, entries.size(), txt + ": too many entries");
                for (String s : entries) {
                    u16(bytes, s.length(), txt + ": entry too long");
                    for (char c : s.toCharArray()) {
                        if (c > 0xFF) throw new IOException(txt + ": not Latin-1: " + s);
                        bytes.write(c);
                    }
                }
                Files.write(out.resolve(name), bytes.toByteArray());
                System.out.println(name + ": " + entries.size() + " entries");
            }
        }
    }

    static List<String> read(Path txt) throws IOException {
        List<String> entries = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(txt, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            int bar = line.indexOf('|');
            String where = txt + ":" + lineNo + ": ";
            if (bar < 0) throw new IOException(where + "no '|'");
            // The index is compared as text with the entry count, so 01 where 1 is expected stops
            // the build, as does a skipped or repeated number.
            if (!line.substring(0, bar).trim().equals(String.valueOf(entries.size())))
                throw new IOException(where + "expected index " + entries.size());
            // Trailing blanks are cut before unescaping, so a \s written at the end survives as a
            // space; blanks right after the bar are kept.
            entries.add(unescape(line.substring(bar + 1).replaceAll("\\s+$", ""), where));
        }
        return entries;
    }

    static String unescape(String s, String where) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            // A backslash at the very end has no character after it and becomes '?', which is then
            // reported as a bad escape.
            char e = ++i < s.length() ? s.charAt(i) : '?';
            if (e == 's') b.append(' ');
            else if (e == 'n') b.append('\n');
            else if (e == '\\') b.append('\\');
            else throw new IOException(where + "bad escape \\" + e);
        }
        return b.toString();
    }

    static void u16(OutputStream o, int v, String error) throws IOException {
        // Little-endian: 300 is written as 0x2C then 0x01; anything above 65535 fails with the
        // given message.
        if (v > 0xFFFF) throw new IOException(error);
        o.write(v & 0xFF);
        o.write(v >> 8);
    }
}

package web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reading the map server's city file list and copying downloads.
 */
public class WebUtilities {

    /**
     * Reads the UTF-8 city file list, one "prefecture TAB city TAB filename" a line, into a map of
     * prefecture to (city to filename); both keep the file's order.
     */
    public static Map<String, Map<String, String>> loadFileList(String fileList) throws IOException {
        Map<String, Map<String, String>> files = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(fileList), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3) {
                files.computeIfAbsent(fields[0], prefecture -> new LinkedHashMap<>()).put(fields[1], fields[2]);
            }
        }
        return files;
    }

    /**
     * Copies to the end of the input and closes the output only, so that an archive's stream stays
     * open for its next entry.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            in.transferTo(out);
        } finally {
            out.close();
        }
    }
}

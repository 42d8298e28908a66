package map;

import java.io.File;

/**
 * Paths relative to the working directory.
 */
public class Const {

    /** City file list: prefecture, city and archive filename, tab-separated, one city a line. */
    public static final String FILE_LIST = "data" + File.separator + "filelist.txt";

    /** Downloaded archives and their extracted sheet folders, one folder per prefecture. */
    public static final String CACHE_DIR = "cache";

    /** Extracted archives, one tab-separated line each: archive path, then its map names. */
    public static final String EXTRACTED_LOG_FILE = CACHE_DIR + File.separator + "extracted.txt";
}

/*
 * Builds a Swing panel that searches a prefecture and city file list by keyword, downloads the
 * chosen archives into a cache, extracts them, and loads the resulting maps into the shared map
 * table and the display panel. A search fills the ordered name-to-URL table and the result list. A
 * double click, Enter in the list, or a search with a single hit presses the load button. Loading
 * downloads each archive unless a cached copy has the same length, and extracts archives not yet
 * recorded in a tab-separated log, adding a line to that log for each. It then rebuilds the shared
 * map table from the first selected archive's prefecture directory and resets the panel's extents,
 * zoom and centre.
 */
package map;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaInputStream;

import web.WebUtilities;

public class LoadMapPanel extends JPanel {

    /**
     * Shared with the caller and cleared and refilled on every load, so any other holder of this
     * map sees the new contents.
     */
    private final Map<String, MapData> maps;
    private final MapPanel panel;
    /**
     * Maps each display name (prefecture followed by city) to its archive URL for the latest
     * search. Insertion order is the order the names appear in the result list.
     */
    final Map<String, URL> urls;
    
    public LoadMapPanel(final Map<String, MapData> maps, final MapPanel panel) throws IOException {
        this.maps = maps;
        this.panel = panel;
        urls = new LinkedHashMap<>();
        setBackground(Color.WHITE);
        
        final JPanel keywordPanel = new JPanel();
        keywordPanel.setLayout(new BorderLayout(4, 4));
        keywordPanel.setBackground(Color.WHITE);
        final JTextField keywordField = new JTextField();
        final JButton searchButton = new JButton("検索");
        keywordPanel.add(keywordField, BorderLayout.CENTER);
        keywordPanel.add(searchButton, BorderLayout.EAST);
        final JPanel resultPanel = new JPanel();
        resultPanel.setLayout(new BorderLayout(4, 4));
        final JList<Object> resultList = new JList<>();
        resultPanel.add(new JScrollPane(resultList));
        final JButton loadButton = new JButton("読み込み");
        
        setLayout(new GridBagLayout());

        add(keywordPanel,
            new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                   new Insets(4, 4, 0, 4), 0, 0));
        add(resultPanel,
            new GridBagConstraints(0, 1, 1,  1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                   new Insets(4, 4, 4, 4), 0, 0));
        add(loadButton,
            new GridBagConstraints(0, 2, 1,  1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                   new Insets(0, 4, 4, 4), 0, 0));

        // Read once at construction. Each prefecture name maps to a table of city names and file
        // paths, which the search appends to the base URL.
        final Map<String, Map<String, String>> files = WebUtilities.loadFileList(Const.FILE_LIST);

        keywordField.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // Enter in the keyword field presses the search button, so both routes run the
                // same search.
                searchButton.doClick(200);
            }
        });
        
        searchButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                try {
                    String keyword = keywordField.getText();
                    String baseURL = "http://sdf.gsi.go.jp/";

                    // Cleared before each search so the list shows only this keyword's matches. An
                    // empty keyword matches every entry, because contains("") is always true.
                    urls.clear();
                    for (Map.Entry<String, Map<String, String>> entry : files.entrySet()) {
                        String prefecture = entry.getKey();
                        for (Map.Entry<String, String> cityEntry : entry.getValue().entrySet()) {
                            String city = cityEntry.getKey();
                            String filename = cityEntry.getValue();
                            // A match on either the prefecture or the city name is enough. Equal
                            // prefecture+city keys would overwrite one another.
                            if (prefecture.contains(keyword) || city.contains(keyword)) {
                                urls.put(prefecture + city, new URL(baseURL + filename));
                            }
                        }
                    }

                    resultList.setListData(urls.keySet().toArray());
                    // With exactly one hit, the search selects it and presses load, so that map is
                    // loaded at once.
                    if (urls.size() == 1) {
                        resultList.setSelectedIndex(0);
                        loadButton.doClick(200);
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        });

        resultList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    loadButton.doClick();                    
                }
            }
        });

        resultList.addKeyListener(new KeyAdapter() {
            @Override public void keyTyped(KeyEvent e) {
                // keyTyped compares the typed character with the value of VK_ENTER, which is '\n'.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    loadButton.doClick(200);
                }
            }
        });

        loadButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                try {
                    String cacheDir = Const.CACHE_DIR;

                    Collection<URL> selectedURLs = new ArrayList<>();
                    // Each selected display name is looked up in urls to get back its archive URL.
                    for (Object o : resultList.getSelectedValues()) {
                        selectedURLs.add(urls.get(o));
                    }
                    
                    Collection<File> cachedFiles = new HashSet<>();
                    Collection<String> loadedMaps = new ArrayList<>();
                    String baseDir = null;
                    String basePrefecture = null;

                    // Emptied before any download, so the shared table is refilled only once the
                    // base directory scan below runs.
                    maps.clear();
                    for (URL url : selectedURLs) {
                        // The last two path segments give the prefecture directory and the archive
                        // name. For example, a path "/a/b/c" gives prefecture "b" and file "c".
                        String[] separatedPath = url.getPath().split("/");
                        if (separatedPath.length > 1) {
                            String prefecture = separatedPath[separatedPath.length - 2];
                            String filename = separatedPath[separatedPath.length - 1];

                            (new File(cacheDir + File.separator + prefecture)).mkdirs();
                            File outFile = new File(cacheDir + File.separator + prefecture + File.separator + filename);
                            // Downloads when no cached file exists or the reported content length
                            // differs from the cached size. An unknown length is -1, which never
                            // equals a file length, so the file is then always downloaded again.
                            if (!outFile.exists() || url.openConnection().getContentLength() != outFile.length()) {
                                System.out.println("DEBUG: downloading " + url + " -> " + outFile);
                                WebUtilities.copy(url.openStream(), new FileOutputStream(outFile));
                            } else {
                                System.out.println("DEBUG: skipped " + url + " -> " + outFile);
                            }

                            // Only the first valid URL sets the base directory and prefecture.
                            // Later selections from other prefectures are cached and extracted but
                            // not loaded into maps.
                            if (baseDir == null) {
                                baseDir = cacheDir + File.separator + prefecture;
                                basePrefecture = prefecture;
                            }
                            // A HashSet, so an archive selected twice is extracted at most once
                            // per load.
                            cachedFiles.add(outFile);
                        } else {
                            System.out.println("WARNING: wrong URL " + url);
                        }
                    }

                    // Each log line: archive path followed by tab-separated map names
                    Map<String, Set<String>> extractedFiles = new HashMap<>();
                    // Without a log file, every cached archive is treated as not yet extracted.
                    if ((new File(Const.EXTRACTED_LOG_FILE)).isFile()) {
                        Scanner scanner = new Scanner(new File(Const.EXTRACTED_LOG_FILE));
                        while (scanner.hasNextLine()) {
                            String[] fields = scanner.nextLine().split("\t");
                            // Lines holding only a path, from an archive that gave no map
                            // directories, are ignored, so such archives are extracted again on
                            // every load.
                            if (fields.length > 1) {
                                for (int i = 1; i < fields.length; i++) {
                                    if (!extractedFiles.containsKey(fields[0])) {
                                        extractedFiles.put(fields[0], new HashSet<String>());
                                    }
                                    extractedFiles.get(fields[0]).add(fields[i]);
                                }
                            }
                        }
                        scanner.close();
                    }

                    for (File file : cachedFiles) {
                        // Compared by getPath(), the same string written to the log below, so an
                        // archive logged earlier is skipped.
                        if (!extractedFiles.containsKey(file.getPath())) {
                            System.out.println("DEBUG: extracting " + file);
                            // Splits on the platform separator, escaped for the regex. The parent
                            // directory name is taken as the prefecture.
                            String[] separatedPath = file.getPath().split("\\" + File.separator);
                            if (separatedPath.length > 1) {
                                String prefecture = separatedPath[separatedPath.length - 2];
                                LhaInputStream in = new LhaInputStream(new FileInputStream(file));
                                LhaHeader entry;
                                Collection<String> extractedMaps = new ArrayList<>();
                                File prefectureDir = new File(cacheDir + File.separator + prefecture);
                                while ((entry = in.getNextEntry()) != null) {
                                    String entryPath = entry.getPath();
                                    String path = cacheDir + File.separator + prefecture + File.separator + entryPath;
                                    File outFile = new File(path);
                                    // Entries whose canonical path lands outside the prefecture
                                    // directory, for example through "..", are skipped with a
                                    // warning.
                                    if (!isInside(prefectureDir, outFile)) {
                                        System.out.println("WARNING: wrong entry " + entryPath);
                                        continue;
                                    }
                                    // A path ending in the separator is a directory entry.
                                    if (path.endsWith(File.separator)) {
                                        outFile.mkdir();
                                        // Only top-level directories of the base prefecture are
                                        // recorded as map names, in lower case, where the trailing
                                        // separator is the only one. For example, "AB/" gives
                                        // "ab", while "AB/CD/" is not recorded.
                                        if (prefecture.equals(basePrefecture) && entryPath.indexOf(File.separator) ==  entryPath.length() - 1) {
                                            loadedMaps.add(entryPath.substring(0, entryPath.length() - 1).toLowerCase());
                                            extractedMaps.add(entryPath.substring(0, entryPath.length() - 1).toLowerCase());
                                        }
                                    } else {
                                        // Files already present with the header's original size
                                        // are not written again.
                                        if (!outFile.exists() || entry.getOriginalSize() != outFile.length()) {
                                            WebUtilities.copy(in, new FileOutputStream(outFile));
                                        }
                                    }
                                }
                                in.close();
                                // Appends one line per newly extracted archive: its path, then the
                                // tab-separated map names found in it. Later loads skip the
                                // archive and reuse those names.
                                PrintWriter out = new PrintWriter(new FileWriter(new File(Const.EXTRACTED_LOG_FILE), true));
                                out.print(file.getPath());
                                for (String extractedMap : extractedMaps) {
                                    out.print("\t" + extractedMap);
                                }
                                out.println();
                                out.close();
                            } else {
                                System.out.println("WARNING: wrong path " + file);
                            }
                        } else {
                            System.out.println("DEBUG: skipped extracting " + file);
                            // For an archive that is already extracted, the map names come from
                            // the log, but only when it belongs to the base prefecture.
                            if (file.getParentFile().getName().equals(basePrefecture)) {
                                loadedMaps.addAll(extractedFiles.get(file.getPath()));
                            }
                        }
                    }

                    if (baseDir != null) {
                        List<String> list = new ArrayList<>();
                        String[] files = new File(baseDir).list();
                        // Accepts names of two digits, two letters and three digits, such as
                        // "01ab234". The lowercased name becomes the map key.
                        Pattern pattern = Pattern.compile("[0-9][0-9][a-zA-Z][a-zA-Z][0-9][0-9][0-9]");
                        for (int i = 0; i < files.length; i++) {
                            if (pattern.matcher(files[i]).matches()) {
                                list.add(files[i].toLowerCase());
                            }
                        }
                        // Every matching directory in the base prefecture's cache directory is
                        // loaded, including ones left by earlier loads, not only those of the
                        // selected archives.
                        for (String mapName : list) {
                            maps.put(mapName, new MapData(baseDir, mapName));
                        }

                        // Extents come from the base prefecture's map names of this load, including
                        // names read back from the log for archives already extracted.
                        panel.setMinMaxXY(loadedMaps);
                        // Extents are set first because zoom and centring follow from them. The
                        // repaint flag is set before repaint is requested.
                        panel.zoomAutomaticaly();
                        panel.moveToCenter();
                        panel.setNeedsRepaint(true);
                        panel.repaint();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The appended
     * separator keeps a sibling from matching. For example, base "/c/13" gives prefix "/c/13/",
     * which rejects "/c/130/x" but accepts "/c/13/x".
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}

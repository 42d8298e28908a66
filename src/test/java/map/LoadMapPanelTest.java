package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;

import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the load tab against the map server's stand-in from stubs/, serving a copy of its sample
 * archives and reached through Java's proxy settings.
 */
public class LoadMapPanelTest {

    private static Path served;
    private static Process server;

    private final Map<String, MapData> maps = new HashMap<>();
    private final MapPanel mapPanel = new MapPanel(maps);
    private JTextField keywordField;
    private JList<?> resultList;
    private AbstractButton loadButton;

    @BeforeClass public static void startServer() throws Exception {
        served = Files.createTempDirectory("stub").resolve("maps");
        Path samples = Paths.get("stubs", "maps");
        try (Stream<Path> paths = Files.walk(samples)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, served.resolve(samples.relativize(path).toString()));
            }
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                    "stubs/MapServer.java", String.valueOf(port), served.toString()).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass public static void stopServer() {
        server.destroy();
    }

    @Before public void setUp() throws IOException {
        delete(Paths.get(Const.CACHE_DIR));
        mapPanel.setSize(400, 600);
        LoadMapPanel loadMapPanel = new LoadMapPanel(maps, mapPanel);
        for (Component component : components(loadMapPanel)) {
            if (component instanceof JTextField) {
                keywordField = (JTextField) component;
            } else if (component instanceof JList) {
                resultList = (JList<?>) component;
            } else if (component instanceof AbstractButton && "読み込み".equals(((AbstractButton) component).getText())) {
                loadButton = (AbstractButton) component;
            }
        }
    }

    @Test public void enterInFieldListsMatchesInFileOrder() {
        search("東京都");
        assertEquals(Arrays.asList("東京都千代田区", "東京都中央区", "東京都港区"), listed());
        assertTrue(maps.isEmpty());

        search("大阪");
        assertEquals(Arrays.asList(), listed());
    }

    @Test public void singleMatchIsLoadedAtOnce() {
        search("横浜");
        assertEquals(new HashSet<>(Arrays.asList("09md321", "09md322")), maps.keySet());
    }

    @Test public void loadDownloadsExtractsAndReusesTheCache() throws IOException {
        search("東京都");
        resultList.setSelectedIndices(new int[] {0, 1});
        loadButton.doClick();

        File log = new File(Const.EXTRACTED_LOG_FILE);
        File archive = new File(Const.CACHE_DIR + "/13/13101.lzh");
        File otherArchive = new File(Const.CACHE_DIR + "/13/13102.lzh");
        assertTrue(otherArchive.isFile());
        assertTrue(new File(Const.CACHE_DIR + "/13/09LD172/index.txt").isFile());
        assertTrue(new File(Const.CACHE_DIR + "/13/09LD183/index.txt").isFile());
        assertEquals(2, Files.readAllLines(log.toPath()).size());
        assertEquals(new HashSet<>(Arrays.asList("09ld172", "09ld174", "09ld181", "09ld183")), maps.keySet());

        // Loaded again by Enter in the list: the same-size copy and the log are reused, a copy of
        // another size is downloaded again.
        archive.setLastModified(0);
        new FileOutputStream(otherArchive).close();
        maps.clear();
        KeyEvent enter = new KeyEvent(resultList, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n');
        for (KeyListener listener : resultList.getKeyListeners()) {
            // LoadMapPanel's own listener; the list UI's needs a display.
            if (listener instanceof KeyAdapter) {
                listener.keyTyped(enter);
            }
        }
        assertEquals(0, archive.lastModified());
        assertEquals(served.resolve("13/13102.lzh").toFile().length(), otherArchive.length());
        assertEquals(2, Files.readAllLines(log.toPath()).size());
        assertEquals(4, maps.size());
    }

    @Test public void extentsComeFromTheFirstPrefectureOnly() {
        search("横浜");
        // Every entry listed; 東京都千代田区 is chosen before the already extracted 横浜市.
        search("");
        resultList.setSelectedIndices(new int[] {0, 3});
        loadButton.doClick();

        // 千代田区's two sheets, 2 km by 3 km, fill the panel.
        assertEquals(new HashSet<>(Arrays.asList("09ld172", "09ld174")), maps.keySet());
        assertEquals(0, mapPanel.toScreen(-10000, -33000).getX(), 1e-6);
        assertEquals(0, mapPanel.toScreen(-10000, -33000).getY(), 1e-6);
        assertEquals(400, mapPanel.toScreen(-8000, -36000).getX(), 1e-6);
        assertEquals(600, mapPanel.toScreen(-8000, -36000).getY(), 1e-6);
    }

    @Test public void entryLeadingOutOfPrefectureFolderIsNotWritten() throws IOException {
        try (LhaOutputStream out = new LhaOutputStream(new FileOutputStream(served.resolve("13/13103.lzh").toFile()))) {
            LhaHeader directory = new LhaHeader("09LD272" + File.separator);
            directory.setCompressMethod("-lhd-");
            out.putNextEntry(directory);
            out.putNextEntry(new LhaHeader(".." + File.separator + "outside.txt"));
            out.write('x');
        }
        search("港区");
        resultList.setSelectedIndex(0);
        MouseEvent doubleClick = new MouseEvent(resultList, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false);
        for (MouseListener listener : resultList.getMouseListeners()) {
            if (listener instanceof MouseAdapter) {
                listener.mouseClicked(doubleClick);
            }
        }

        assertFalse(new File(Const.CACHE_DIR + "/outside.txt").exists());
        assertEquals(new HashSet<>(Arrays.asList("09ld272")), maps.keySet());
    }

    private void search(String keyword) {
        keywordField.setText(keyword);
        keywordField.postActionEvent();
    }

    private List<Object> listed() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < resultList.getModel().getSize(); i++) {
            items.add(resultList.getModel().getElementAt(i));
        }
        return items;
    }

    private static List<Component> components(Container container) {
        List<Component> components = new ArrayList<>();
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container) {
                components.addAll(components((Container) component));
            }
        }
        return components;
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}

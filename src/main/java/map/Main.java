package map;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Starts the viewer: one window with the side bar beside the map panel.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        Map<String, MapData> maps = new HashMap<>();
        MapPanel panel = new MapPanel(maps);

        JFrame frame = new JFrame("地図");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new SidePanel(maps, panel), BorderLayout.WEST);
        frame.add(panel, BorderLayout.CENTER);
        frame.setSize(1024, 768);
        frame.setVisible(true);
    }
}

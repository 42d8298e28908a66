/*
 * Wraps a LoadMapPanel in a single tab, passing the shared map table and display panel straight
 * through. The IOException comes from LoadMapPanel reading its file list.
 */
package map;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SidePanel extends JPanel {
    
    private final Map<String, MapData> maps;
    private final MapPanel panel;
    
    public SidePanel(Map<String, MapData> maps, MapPanel panel) throws IOException {
        this.maps = maps;
        this.panel = panel;

        setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("読み込み", new LoadMapPanel(maps, panel));
        
        add(tabbedPane);
    }
}

package map;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MapPanelTest {

    @Test public void sheetCodeGivesGridBounds() {
        assertEquals(new Rectangle2D.Double(-10000, -34500, 2000, 1500), MapData.getBounds("09ld172"));
        assertEquals(new Rectangle2D.Double(-30000, -69000, 2000, 1500), MapData.getBounds("09MD224"));
    }

    @Test public void loadedSheetsAreFittedCentredAndDrawn() {
        Map<String, MapData> maps = new HashMap<>();
        List<String> names = Arrays.asList("09ld172", "09ld174", "09ld181", "09ld183");
        for (String name : names) {
            maps.put(name, new MapData("cache/13", name));
        }
        MapPanel panel = new MapPanel(maps);
        panel.setSize(400, 600);

        panel.setMinMaxXY(names);
        panel.zoomAutomaticaly();
        panel.moveToCenter();
        panel.setNeedsRepaint(true);

        // The 4 km by 3 km block fills the width and sits in the middle, north up.
        assertEquals(0, panel.toScreen(-10000, -33000).getX(), 1e-6);
        assertEquals(150, panel.toScreen(-10000, -33000).getY(), 1e-6);
        assertEquals(400, panel.toScreen(-6000, -36000).getX(), 1e-6);
        assertEquals(450, panel.toScreen(-6000, -36000).getY(), 1e-6);

        BufferedImage image = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        // The frame between the western and eastern sheets, and nothing north of the block.
        assertEquals(0x000000, image.getRGB(200, 200) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(200, 100) & 0xffffff);
    }
}

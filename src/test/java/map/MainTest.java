package map;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

public class MainTest {

    @Test public void startShowsOneWindowWithSidePanelAndMapPanel() throws Exception {
        Main.main(new String[0]);
        JFrame frame = (JFrame) Frame.getFrames()[0];
        try {
            assertTrue(frame.isShowing());
            List<Component> components = Arrays.asList(frame.getContentPane().getComponents());
            assertTrue(components.stream().anyMatch(c -> c instanceof SidePanel));
            assertTrue(components.stream().anyMatch(c -> c instanceof MapPanel));
        } finally {
            frame.dispose();
        }
    }
}

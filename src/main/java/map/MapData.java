package map;

import java.awt.geom.Rectangle2D;

/**
 * One loaded 1:2500 map sheet. The files in its folder are not read; it keeps the sheet's name and
 * bounds for the map panel.
 */
public class MapData {

    final String mapName;
    final Rectangle2D bounds;

    public MapData(String baseDir, String mapName) {
        this.mapName = mapName;
        this.bounds = getBounds(mapName);
    }

    /**
     * Bounds in metres of a sheet code such as "09ld172" (plane rectangular system, 1:50000 row and
     * column letters, 1:5000 row and column digits, 1:2500 quarter): x is the easting Y and y the
     * northing X. 1:50000 sheets are 30 km by 40 km, rows going south from X = +300 km and columns
     * going east from Y = -160 km; each holds 10 x 10 1:5000 sheets of 3 km by 4 km, each of those
     * four quarters of 1.5 km by 2 km (1 north-west, 2 north-east, 3 south-west, 4 south-east).
     */
    static Rectangle2D getBounds(String mapName) {
        String code = mapName.toLowerCase();
        int quarter = code.charAt(6) - '1';
        double north = 300000 - (code.charAt(2) - 'a') * 30000 - (code.charAt(4) - '0') * 3000 - quarter / 2 * 1500;
        double west = -160000 + (code.charAt(3) - 'a') * 40000 + (code.charAt(5) - '0') * 4000 + quarter % 2 * 2000;
        return new Rectangle2D.Double(west, north - 1500, 2000, 1500);
    }
}

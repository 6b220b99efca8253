/*
 * Cuts a route's point list into consecutive parts by floor: a new part starts whenever a point's
 * floor differs from the floor of the point before it. Points on floors 0, 0, 1, 1, 0 give three
 * parts, [0,0], [1,1] and [0]. An empty path gives no parts.
 */
package com.alsadex.modules.maphdm.map.routing;

import com.hdm_i.dm.android.mapcore.Scene;
import com.hdm_i.dm.android.routing.Router;

import java.util.ArrayList;
import java.util.List;

/** Splits a route into parts, one for each run of points on the same floor. */
public class RouteSplitter {

    public static List<RoutePart> splitPath(Scene scene, List<Router.Point> path, List<Router.Edge> edges) {
        List<RoutePart> parts = new ArrayList<>();
        RoutePart current = null;
        for (Router.Point point : path) {
            // The first point always opens a part, because current starts as null.
            if (current == null || current.mFloor != point.getFloor()) {
                current = new RoutePart(point.getFloor());
                parts.add(current);
            }
            current.mPoints.add(point);
        }
        return parts;
    }

    public static class RoutePart {
        private final int mFloor;
        private final List<Router.Point> mPoints = new ArrayList<>();

        RoutePart(int floor) {
            mFloor = floor;
        }

        public List<Router.Point> getPoints() {
            // Returns the part's own list, not a copy.
            return mPoints;
        }
    }
}

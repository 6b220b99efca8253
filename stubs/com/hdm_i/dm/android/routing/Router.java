/*
 * Stand-in for the vendor router: the path between two points is the straight line from the
 * first to the second.
 */
package com.hdm_i.dm.android.routing;

import java.util.List;

public class Router {

    public static void Init(String dataPath, String cachePath) {
    }

    public static void FindPath(Point from, Point to, List<Point> outPath, List<Edge> outEdges) {
        outPath.add(from);
        outPath.add(to);
        outEdges.add(new Edge(from, to));
    }

    public static class Point {
        private final double mX;
        private final double mY;
        private final int mFloor;

        public Point(double x, double y, int floor) {
            mX = x;
            mY = y;
            mFloor = floor;
        }

        public double getX() {
            return mX;
        }

        public double getY() {
            return mY;
        }

        public int getFloor() {
            return mFloor;
        }
    }

    public static class Edge {
        public final Point from;
        public final Point to;

        Edge(Point from, Point to) {
            this.from = from;
            this.to = to;
        }
    }
}

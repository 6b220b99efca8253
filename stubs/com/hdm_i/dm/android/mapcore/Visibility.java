/*
 * Stand-in for the vendor 3D map SDK's visibility pass: the query a Delegate receives for the
 * objects of the scene (MapView.invalidateVisibility runs beforeStart, process, afterFinish).
 */
package com.hdm_i.dm.android.mapcore;

public class Visibility {

    public interface Delegate {
        void beforeStart(ObjectsQuery query);

        void process(ObjectsQuery query);

        void afterFinish(ObjectsQuery query);
    }

    public static class World {
        public int level;
    }

    public static class Objects {
        public long count;
        public long[] id;
        public int[] level;
        public short[] type;
        public short[] subtype;
        public float[] distanceSqr;
        public int[] visibility;
    }

    public static class ObjectsQuery {
        public World world = new World();
        public Objects objects = new Objects();
    }
}

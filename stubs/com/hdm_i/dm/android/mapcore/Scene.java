/*
 * Stand-in for the vendor 3D map SDK's scene: the map objects (id, position, level, type,
 * subtype) the view draws, tests visibility on and picks on a tap.
 */
package com.hdm_i.dm.android.mapcore;

import java.util.ArrayList;
import java.util.List;

public class Scene {

    final long[] id;
    final float[] x;
    final float[] y;
    final int[] level;
    final short[] type;
    final short[] subtype;
    final int levelCount;

    public Scene(long[] id, float[] x, float[] y, int[] level, short[] type, short[] subtype, int levelCount) {
        this.levelCount = levelCount;
        this.id = id;
        this.x = x;
        this.y = y;
        this.level = level;
        this.type = type;
        this.subtype = subtype;
    }

    int indexOf(long objectId) {
        for (int i = 0; i < id.length; i++) {
            if (id[i] == objectId) {
                return i;
            }
        }
        return -1;
    }

    public void dispose() {
    }

    /** The objects whose position lies under (px, py), one PointInfo each. */
    public PointInfo[] traceVerticalRay(float px, float py) {
        List<PointInfo> infos = new ArrayList<>();
        for (int i = 0; i < id.length; i++) {
            if (Math.hypot(x[i] - px, y[i] - py) <= MapView.PICK_RADIUS) {
                infos.add(new PointInfo(id[i], level[i]));
            }
        }
        return infos.toArray(new PointInfo[infos.size()]);
    }

    public static class PointInfo {
        public final long id;
        public final int level;

        PointInfo(long id, int level) {
            this.id = id;
            this.level = level;
        }

        @Override
        public String toString() {
            return "PointInfo[" + id + ", level " + level + "]";
        }
    }
}

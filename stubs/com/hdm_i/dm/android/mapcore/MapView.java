/*
 * Stand-in for the vendor 3D map SDK's view (a renderer: a device-like engine). It is an ordinary
 * View that keeps the state the calls set: scene, level, camera, highlighted objects, lines,
 * points and delegates. It runs the visibility delegate over the scene's objects, draws visible
 * objects as dots, and tap(x, y) stands for a finger on the map at map coordinates (x, y).
 */
package com.hdm_i.dm.android.mapcore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapView extends View {

    /** Objects within this map distance of a tap are hit. */
    static final float PICK_RADIUS = 5f;
    private static final float OBJECT_EYE_Z = 25f;

    private Scene mScene;
    private int mLevel;
    private float mCenterX;
    private float mCenterY;
    private float mEyeZ = 100f;
    private long[] mPendingMove;
    private TapDelegate mTapDelegate;
    private CameraDelegate mCameraDelegate;
    private LoadDelegate mLoadDelegate;
    private com.hdm_i.dm.android.mapcore.Visibility.Delegate mVisibilityDelegate;
    private int[] mVisibility = new int[0];
    private final Set<Long> mHighlighted = new HashSet<>();
    private final Map<Long, Vec3[]> mLines = new LinkedHashMap<>();
    private final Map<Long, Point[]> mPoints = new LinkedHashMap<>();
    private long mNextId = 1;
    private float mRotateYTop;
    private float mRotateYBottom;
    private final float[] mSpotLight = new float[8];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(236, 239, 241));
    }

    // ---------------------------------------------------------------- scene and delegates

    public void setScene(Scene scene) {
        mScene = scene;
        if (scene != null && mPendingMove != null) {
            long[] ids = mPendingMove;
            mPendingMove = null;
            moveToObjects(ids, false);
        }
        invalidateVisibility();
    }

    public Scene getScene() {
        return mScene;
    }

    public void setTapDelegate(TapDelegate delegate) {
        mTapDelegate = delegate;
    }

    public void setCameraDelegate(CameraDelegate delegate) {
        mCameraDelegate = delegate;
    }

    public void setLoadDelegate(LoadDelegate delegate) {
        mLoadDelegate = delegate;
    }

    public void setVisibilityDelegate(com.hdm_i.dm.android.mapcore.Visibility.Delegate delegate) {
        mVisibilityDelegate = delegate;
        invalidateVisibility();
    }

    /** Runs a visibility pass over the scene: beforeStart, process, afterFinish on this thread. */
    public void invalidateVisibility() {
        if (mScene == null) {
            mVisibility = new int[0];
            return;
        }
        int n = mScene.id.length;
        com.hdm_i.dm.android.mapcore.Visibility.ObjectsQuery query = new com.hdm_i.dm.android.mapcore.Visibility.ObjectsQuery();
        query.world.level = mLevel;
        query.objects.count = n;
        query.objects.id = mScene.id;
        query.objects.level = mScene.level;
        query.objects.type = mScene.type;
        query.objects.subtype = mScene.subtype;
        query.objects.distanceSqr = new float[n];
        query.objects.visibility = new int[n];
        for (int i = 0; i < n; i++) {
            float dx = mScene.x[i] - mCenterX;
            float dy = mScene.y[i] - mCenterY;
            float dz = mEyeZ - (mScene.level[i] * 10 + 1);
            query.objects.distanceSqr[i] = dx * dx + dy * dy + dz * dz;
            query.objects.visibility[i] = mScene.level[i] <= mLevel ? 31 : 0;
        }
        if (mVisibilityDelegate != null) {
            mVisibilityDelegate.beforeStart(query);
            try {
                mVisibilityDelegate.process(query);
            } finally {
                mVisibilityDelegate.afterFinish(query);
            }
        }
        mVisibility = query.objects.visibility;
        invalidate();
    }

    public boolean isObjectVisible(long id) {
        int i = mScene == null ? -1 : mScene.indexOf(id);
        return i >= 0 && i < mVisibility.length && mVisibility[i] != 0;
    }

    // ---------------------------------------------------------------- levels and state

    public void setLevel(int level) {
        mLevel = level;
        invalidateVisibility();
    }

    public int getLevel() {
        return mLevel;
    }

    public int getLevelCount() {
        return mScene == null ? 0 : mScene.levelCount;
    }

    public MapViewState getState() {
        return new MapViewState(mCenterX, mCenterY, mEyeZ, mLevel);
    }

    public void setState(MapViewState state) {
        if (state != null) {
            mLevel = state.level;
            setCamera(state.centerX, state.centerY, state.eyeZ);
        }
    }

    public Camera getCamera() {
        return new Camera(new Vec3(mCenterX, mCenterY, mEyeZ));
    }

    public Projection getProjection() {
        return new Projection();
    }

    public AssetsManager getAssetsManager() {
        return new AssetsManager();
    }

    // ---------------------------------------------------------------- camera

    private void setCamera(float x, float y, float eyeZ) {
        mCenterX = x;
        mCenterY = y;
        mEyeZ = eyeZ;
        invalidateVisibility();
        if (mCameraDelegate != null) {
            mCameraDelegate.onCameraChanged();
        }
    }

    public void moveToObject(long id) {
        moveToObject(id, false);
    }

    /** Centres the camera on the object and shows its level. */
    public void moveToObject(long id, boolean animated) {
        int i = mScene == null ? -1 : mScene.indexOf(id);
        if (i < 0) {
            if (mScene == null) {
                mPendingMove = new long[]{id};
            }
            return;
        }
        mLevel = mScene.level[i];
        setCamera(mScene.x[i], mScene.y[i], OBJECT_EYE_Z);
    }

    public void moveToObjects(long[] ids) {
        moveToObjects(ids, false);
    }

    /** Frames the known objects among ids; unknown ids are skipped. */
    public void moveToObjects(long[] ids, boolean animated) {
        if (mScene == null) {
            mPendingMove = ids;
            return;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        int known = 0;
        for (long id : ids) {
            int i = mScene.indexOf(id);
            if (i >= 0) {
                minX = Math.min(minX, mScene.x[i]);
                maxX = Math.max(maxX, mScene.x[i]);
                minY = Math.min(minY, mScene.y[i]);
                maxY = Math.max(maxY, mScene.y[i]);
                known++;
            }
        }
        if (known > 0) {
            float extent = Math.max(maxX - minX, maxY - minY);
            setCamera((minX + maxX) / 2, (minY + maxY) / 2, Math.max(OBJECT_EYE_Z, extent * 1.2f));
        }
    }

    /** scale 1 puts the eye 100 map units above the centre. */
    public void moveToPositionAtScale(Vec2 center, float scale, boolean animated) {
        setCamera(center.x, center.y, 100f / scale);
    }

    public float getCameraCenterX() {
        return mCenterX;
    }

    public float getCameraCenterY() {
        return mCenterY;
    }

    public void setRotateYTop(float angle, boolean animated) {
        mRotateYTop = angle;
        invalidate();
    }

    public void setRotateYBottom(float angle, boolean animated) {
        mRotateYBottom = angle;
        invalidate();
    }

    public float getRotateYBottom() {
        return mRotateYBottom;
    }

    public void setSpotLightColor(float r, float g, float b, float a) {
        mSpotLight[0] = r;
        mSpotLight[1] = g;
        mSpotLight[2] = b;
        mSpotLight[3] = a;
    }

    public void setSpotLightParams(float a, float b, float c, float d) {
        mSpotLight[4] = a;
        mSpotLight[5] = b;
        mSpotLight[6] = c;
        mSpotLight[7] = d;
    }

    // ---------------------------------------------------------------- highlights, lines, points

    public void setObjectHighlighted(long id, boolean highlighted) {
        if (highlighted) {
            mHighlighted.add(id);
        } else {
            mHighlighted.remove(id);
        }
        invalidate();
    }

    public boolean isObjectHighlighted(long id) {
        return mHighlighted.contains(id);
    }

    public long createLine(int style, int color, int flags, Vec3[] points) {
        long id = mNextId++;
        mLines.put(id, points);
        invalidate();
        return id;
    }

    public void deleteLine(long id) {
        mLines.remove(id);
        invalidate();
    }

    public Map<Long, Vec3[]> getLines() {
        return mLines;
    }

    public long createPoints(Point[] points) {
        long id = mNextId++;
        mPoints.put(id, points);
        invalidate();
        return id;
    }

    public void deletePoints(long id) {
        mPoints.remove(id);
        invalidate();
    }

    public Map<Long, Point[]> getPoints() {
        return mPoints;
    }

    // ---------------------------------------------------------------- coordinates

    /** Map units to degrees: 1 unit is 1e-5 degree from the origin. */
    public Vec2 transformToWGS84(Vec2 utm) {
        return new Vec2(utm.x * 1e-5f, utm.y * 1e-5f);
    }

    public Vec2 transformFromWGS84(Vec2 wgs) {
        return new Vec2(wgs.x * 1e5f, wgs.y * 1e5f);
    }

    /** Screen position of map point (x, y) for the current camera (top view). */
    public float[] toScreen(float x, float y) {
        float pixelsPerUnit = Math.max(getWidth(), 1) / (2f * mEyeZ);
        return new float[]{getWidth() / 2f + (x - mCenterX) * pixelsPerUnit,
                getHeight() / 2f - (y - mCenterY) * pixelsPerUnit};
    }

    // ---------------------------------------------------------------- taps

    /** A finger on the map at (x, y): the objects there, visible ones first by distance. */
    public void tap(float x, float y) {
        if (mTapDelegate == null || mScene == null) {
            return;
        }
        List<Long> all = new ArrayList<>();
        List<Integer> visible = new ArrayList<>();
        for (int i = 0; i < mScene.id.length; i++) {
            if (mScene.level[i] <= mLevel && Math.hypot(mScene.x[i] - x, mScene.y[i] - y) <= PICK_RADIUS) {
                all.add(mScene.id[i]);
                if (i < mVisibility.length && mVisibility[i] != 0) {
                    int pos = 0;
                    while (pos < visible.size() && Math.hypot(mScene.x[visible.get(pos)] - x, mScene.y[visible.get(pos)] - y)
                            <= Math.hypot(mScene.x[i] - x, mScene.y[i] - y)) {
                        pos++;
                    }
                    visible.add(pos, i);
                }
            }
        }
        long[] idsAll = new long[all.size()];
        for (int i = 0; i < idsAll.length; i++) {
            idsAll[i] = all.get(i);
        }
        long[] idsVisible = new long[visible.size()];
        Vec3[] points = new Vec3[visible.size()];
        for (int i = 0; i < idsVisible.length; i++) {
            int o = visible.get(i);
            idsVisible[i] = mScene.id[o];
            points[i] = new Vec3(mScene.x[o], mScene.y[o], mScene.level[o] * 10 + 1);
        }
        mTapDelegate.onSingleTap(idsAll, idsVisible, points);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStrokeWidth(6f);
        mPaint.setColor(Color.rgb(25, 118, 210));
        for (Vec3[] line : mLines.values()) {
            for (int i = 1; i < line.length; i++) {
                float[] a = toScreen(line[i - 1].x, line[i - 1].y);
                float[] b = toScreen(line[i].x, line[i].y);
                canvas.drawLine(a[0], a[1], b[0], b[1], mPaint);
            }
        }
        if (mScene == null) {
            return;
        }
        for (int i = 0; i < mScene.id.length && i < mVisibility.length; i++) {
            if (mVisibility[i] != 0) {
                float[] s = toScreen(mScene.x[i], mScene.y[i]);
                mPaint.setColor(mHighlighted.contains(mScene.id[i]) ? Color.rgb(211, 47, 47) : Color.rgb(96, 125, 139));
                canvas.drawCircle(s[0], s[1], 12f, mPaint);
            }
        }
    }

    // ---------------------------------------------------------------- nested types

    public static class Vec2 {
        final float x;
        final float y;

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "Vec2(" + x + ", " + y + ")";
        }
    }

    public static class Vec3 {
        final float x;
        final float y;
        final float z;

        public Vec3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Vec3(Vec2 xy, float z) {
            this(xy.x, xy.y, z);
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getZ() {
            return z;
        }

        public Vec2 getXY() {
            return new Vec2(x, y);
        }

        @Override
        public String toString() {
            return "Vec3(" + x + ", " + y + ", " + z + ")";
        }
    }

    /** A marker drawn at location. */
    public static class Point {
        public final int style;
        public final int color;
        public final int flags;
        public final Vec3 location;

        public Point(int style, int color, int flags, Vec3 location) {
            this.style = style;
            this.color = color;
            this.flags = flags;
            this.location = location;
        }
    }

    public static class Camera {
        private final Vec3 mEye;

        Camera(Vec3 eye) {
            mEye = eye;
        }

        public Vec3 getEye() {
            return mEye;
        }
    }

    public static class Projection {
        public void dispose() {
        }
    }

    /** Resources are plain files: a resource path is the file's own path. */
    public static class AssetsManager {
        public String getResourcePath(String resource) {
            return resource;
        }
    }

    public interface CameraDelegate {
        void onCameraChanged();
    }

    public interface TapDelegate {
        void onSingleTap(long[] idsAll, long[] idsVisible, Vec3[] points);
    }

    public interface LoadDelegate {
        void onLoaded();
    }
}

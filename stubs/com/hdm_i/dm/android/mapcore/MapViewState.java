/*
 * Stand-in for the vendor 3D map SDK's saved view state: the camera and level of a MapView,
 * parcelable so that it survives in a fragment's saved state.
 */
package com.hdm_i.dm.android.mapcore;

import android.os.Parcel;
import android.os.Parcelable;

public class MapViewState implements Parcelable {

    final float centerX;
    final float centerY;
    final float eyeZ;
    final int level;

    MapViewState(float centerX, float centerY, float eyeZ, int level) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.eyeZ = eyeZ;
        this.level = level;
    }

    public void dispose() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(eyeZ);
        dest.writeInt(level);
    }

    public static final Creator<MapViewState> CREATOR = new Creator<MapViewState>() {
        @Override
        public MapViewState createFromParcel(Parcel in) {
            return new MapViewState(in.readFloat(), in.readFloat(), in.readFloat(), in.readInt());
        }

        @Override
        public MapViewState[] newArray(int size) {
            return new MapViewState[size];
        }
    };

    @Override
    public String toString() {
        return "MapViewState[" + centerX + ", " + centerY + ", " + eyeZ + ", level " + level + "]";
    }
}

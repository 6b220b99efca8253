package com.alsadex.modules.maphdm.map;

import android.app.Activity;
import android.content.Context;

import com.alsadex.Application;

import java.io.File;

/**
 * Where a map module's data lives: the folder maps/{moduleId} of the app's external files
 * (internal files when there is no external storage).
 */
public class ExternalStorageMapUtil {

    public static final String MAP_DATA_FILE = "mapdata.sqlite3";

    public static String moduleId;

    public static File getMapFolder(Context context, String moduleId) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, "maps/" + moduleId);
        folder.mkdirs();
        return folder;
    }

    /** The path of fileName in the current map module's folder; activity may be null. */
    public static String getAssertPath(Activity activity, String fileName) {
        Context context = activity != null ? activity : Application.getInstance();
        return new File(getMapFolder(context, moduleId), fileName).getAbsolutePath();
    }
}

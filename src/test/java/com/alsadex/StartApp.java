package com.alsadex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsadex.backend.BackendStandIn;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.requesters.v4.V4ServiceWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric on a small sample event served by the backend stand-in,
 * prints the texts on the first screen and writes target/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        try {
            Application app = Application.getInstance();
            app.getPreferences().edit().putString(V4ServiceWrapper.PREF_API_URL, backend.getUrl()).commit();
            putSampleEvent(app.getEventId(), app.getCurrentDaoSession(), backend);

            GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            backend.stop();
        }
    }

    /** The sample event: its home, and each module's data. */
    private static void putSampleEvent(long eventId, DaoSession session, BackendStandIn backend) throws Exception {
        session.getHomeTopButtonDao().insert(new HomeTopButton(null, "notif", null, "Notifications", 0));
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("[screen] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.peltenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.peltenor.sdk.Constants;
import com.peltenor.sdk.service.PeltenorSDKService;
import com.peltenor.sdk.ui.PeltenorSDKUIApplication;
import com.peltenor.sdk.ui.R;
import com.peltenor.stub.CloudStandIn;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example under Robolectric, which stands for the device: the cloud stand-in in-process,
 * the real PeltenorSDKService bound as the system would, ExampleActivity opened with the query and
 * tile type given (-Dexample.query, -Dexample.tile); prints the shown cards and writes the window
 * to -Dexample.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorSDKUIApplication.class, qualifiers = "w960dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = new CloudStandIn(0);
        System.arraycopy(cloud.getRestUrls(), 0, Constants.REST_URL, 0, Constants.REST_URL.length);
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, as the system would before the first bind.
        PeltenorSDKService service = Robolectric.buildService(PeltenorSDKService.class).create().get();
        // Without this, Robolectric's bindService has no binder to return. With it, a bind to
        // PeltenorSDKService receives the service's own onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PeltenorSDKService.class), service.onBind(null));

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_QUERY, System.getProperty("example.query", "chess"))
                .putExtra(ExampleActivity.EXTRA_TILE, System.getProperty("example.tile", "Medium"));
        // setup() runs create, start, postCreate, resume and visible, so the fragment transaction
        // is committed.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        GridView grid = null;
        // Each pass advances the looper 50 ms, so posted callbacks and delays run, then sleeps 20
        // ms of real time so work on other threads can progress.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The fragment's view is null until it is created, and android.R.id.list is the
            // GridView inside it.
            grid = activity.getGrid().getView() == null ? null
                    : (GridView) activity.getGrid().getView().findViewById(android.R.id.list);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        ListAdapter cards = grid.getAdapter();
        System.out.println("Query \"" + intent.getStringExtra(ExampleActivity.EXTRA_QUERY) + "\": "
                + cards.getCount() + " cards shown");
        for (int i = 0; i < cards.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh card for each position.
            View card = cards.getView(i, null, grid);
            // Only VISIBLE counts as sponsored, so a label that is gone or invisible prints no
            // tag.
            boolean sponsored = card.findViewById(R.id.airm_textSponsoredLabel).getVisibility() == View.VISIBLE;
            System.out.println(((TextView) card.findViewById(R.id.airm_title)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.airm_price1)).getText() + (sponsored ? " | sponsored" : ""));
        }

        // The real sleep plus 600 ms of looper time goes past AnimateFirstDisplayListener's 500 ms
        // fade-in, so images are drawn fully opaque.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the qualifiers in @Config.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The default path is relative to the working directory. Its folder must exist, or
        // FileOutputStream throws FileNotFoundException.
        String png = System.getProperty("example.png", "target/example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, and the quality argument 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png);
        cloud.stop();
    }
}

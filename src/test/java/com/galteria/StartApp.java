/*
 * Registers four packages with growing sizes, launches the app, and waits until all four rows have
 * a loaded total size. It then renders the decor view into a bitmap, writes it as a PNG, and
 * prints each row's name with its size in decimal units. Native graphics mode makes drawing
 * produce real pixels, and the qualifiers fix the screen size.
 */
package com.galteria;

import static com.galteria.TestApps.install;
import static com.galteria.TestApps.launch;
import static com.galteria.TestApps.sizes;
import static com.galteria.TestApps.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galteria.util.ApplicationData;
import com.galteria.util.FormattingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app as the launcher does on a phone with a few apps,
 * saves a screenshot to target/screenshot.png and prints the rows. Surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String[] labels = {"Notes", "Camera", "Maps", "Calculator"};
        for (int i = 0; i < labels.length; i++) {
            // Gives names such as "org.example.notes".
            String packageName = "org.example." + labels[i].toLowerCase();
            install(packageName, labels[i]);
            // For Notes (i = 0): code 7,000,000 and data 900,000; for Calculator (i = 3):
            // 28,000,000 and 3,600,000. Cache is always 50,000.
            sizes(packageName, (i + 1) * 7_000_000L, (i + 1) * 900_000L, 50_000L);
        }
        Activity activity = launch().get();
        ListAdapter rows = ((ListView) activity.findViewById(R.id.list_view_apps)).getAdapter();
        // Counts only rows whose total size is already nonzero and compares that with the four
        // labels. Rows without registered sizes, if any, never count toward the four.
        waitFor(() -> {
            int loaded = 0;
            for (int i = 0; i < rows.getCount(); i++)
                loaded += ((ApplicationData) rows.getItem(i)).totalSize > 0 ? 1 : 0;
            return loaded == labels.length;
        });

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view laid out by setup: 360×640 dp at xhdpi (2×) gives
        // 720×1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        // Try-with-resources closes the stream even if compression fails. PNG is lossless, so the
        // quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        for (int i = 0; i < rows.getCount(); i++) {
            ApplicationData app = (ApplicationData) rows.getItem(i);
            System.out.println(app.name + "  " + FormattingUtils.formatByteCount(app.totalSize, true));
        }
    }
}

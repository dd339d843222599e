/*
 * Runs one screen instead of checking anything. It starts the sound server, launches the
 * AudioScreen subclass named by the screen property the way the launcher would, and waits until
 * its list has items. It then prints the title and each item and saves a PNG of the window. The
 * class is found by reflection as Audio plus the number, in this package. The server and Host are
 * stopped in the finally block whether or not the run succeeds.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import soundserver.SoundServer;

/**
 * The README's start command: starts the sound server and opens one screen as the launcher does,
 * with Robolectric as the host, then prints what the screen lists and saves a picture of it.
 * Run with: mvn -B test -Dtest=StartScreen -Dscreen=154686
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen, the class Audio154686 is used.
        String screen = System.getProperty("screen", "154686");
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = SoundServer.start(SoundServer.DEFAULT_PORT);
        Host host = new Host();
        try {
            // Class.forName throws if no class has that number, and asSubclass throws
            // ClassCastException if the class is not an AudioScreen.
            Class<? extends AudioScreen> type = Class.forName(AudioScreen.class.getPackage().getName() + ".Audio" + screen)
                    .asSubclass(AudioScreen.class);
            // MAIN plus LAUNCHER gives the activity the same intent that a start from the launcher
            // gives it.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
            // setup takes the activity through create, start, resume and visible, so the decor
            // view is laid out and has a size to draw.
            AudioScreen activity = Robolectric.buildActivity(type, launch).setup().get();
            ListView list = activity.findViewById(android.R.id.list);
            // Printing waits until the list reports at least one item.
            host.runUntil(() -> list.getCount() > 0);

            System.out.println(activity.getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            View decor = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size. NATIVE graphics mode makes draw
            // produce real pixels.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // For the default screen this is target/Audio154686.png. FileOutputStream fails if the
            // target folder does not exist.
            String file = "target/Audio" + screen + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file);
        } finally {
            host.stop();
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}

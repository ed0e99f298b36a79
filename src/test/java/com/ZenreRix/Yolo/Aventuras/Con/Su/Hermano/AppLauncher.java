package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric, its host: `mvn -q test -Dtest=AppLauncher`. It launches the
 * player screen, starts the services that the app asked for until the grid shows, prints the
 * titles on screen and saves a picture of the window to target/screen.png. The plain test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        // setup() runs create, start and resume, so the layout exists before the titles are read.
        Audioplayer_1586470496_4a4126aa71 screen = Robolectric.buildActivity(Audioplayer_1586470496_4a4126aa71.class).setup().get();
        List<String> titles = PlayerScreenTest.titlesOnScreen(host, screen);
        System.out.println(screen.getTitle() + ": " + titles);
        View window = screen.getWindow().getDecorView();
        // Uses the window size after setup; a zero width or height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // A relative path, so the target folder must exist in the working directory, as it does
        // under mvn.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/screen.png");
        host.close();
    }
}

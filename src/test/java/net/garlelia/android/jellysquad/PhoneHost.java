package net.garlelia.android.jellysquad;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import scoreserver.ScoreServer;

/**
 * The host: Robolectric stands in for a phone. With the score server's stand-in up, it launches
 * PreloadActivity as the launcher would, follows its Intent to Main, gives the view its surface and
 * its clock (a frame every 100 ms), and writes what the screen shows to a PNG. -Dtaps=6,17 taps
 * the buttons with those actions first, one screen after another.
 * Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneHost {

    @Test
    public void start() throws Exception {
        ScoreServer server = ScoreServer.start(443, new File(System.getProperty("test.ssl.dir"), "server.p12"),
                "changeit".toCharArray());
        try {
            GameView view = Game.launch().get().gameView;
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            String taps = System.getProperty("taps", "");
            for (String action : taps.split(",")) {
                if (!action.isEmpty()) {
                    clock(view, 5);
                    Game.tap(view, Integer.parseInt(action.trim()));
                }
            }
            Bitmap screen = clock(view, 10);
            File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The game's screen: " + png);
        } finally {
            server.stop();
        }
    }

    // frames 100 ms apart, the main thread's messages run between them
    private static Bitmap clock(GameView view, int frames) throws InterruptedException {
        Bitmap screen = null;
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            screen = Game.frame(view);
            Thread.sleep(100);
        }
        return screen;
    }
}

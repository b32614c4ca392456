/*
 * Serves to launch the app rather than to check it: it asserts nothing and passes unless a step
 * throws. It leaves the printed server output and the PNG behind.
 */
package tr.com.prisabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.PortalStub;

/**
 * The README's start command, the host's part and no more: starts the portal stand-in, points
 * ServerConfig.baseUrl at it, launches the manifest's launcher activity under Robolectric and
 * writes its screen to target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalStub portal = new PortalStub(0, System.out);
        ServerConfig.baseUrl = portal.url();
        Context app = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the manifest through the package manager, so whichever
        // activity holds the launcher filter is the one shown.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();

        // The decor view has a size only because setup() made the activity visible and laid it
        // out. NATIVE graphics mode makes the draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream png = new FileOutputStream("target/login-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        portal.stop();
        System.out.println("Login screen: target/login-screen.png");
    }
}

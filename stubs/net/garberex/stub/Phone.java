/*
 * The start, with Robolectric as the phone: starts the stand-in service (PaymentService) on a free
 * loopback port, points ApiClient.ORIGIN at it, opens MainActivity as a launcher would and saves a
 * picture of the screen to target/screen.png. Run it with: mvn -q test -Dtest=Phone
 */
package net.garberex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import net.garberex.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test public void start() throws Exception {
        PaymentService service = new PaymentService((email, code) -> System.out.println("Text message to " + email + ": your verification code is " + code));
        System.setProperty("garberex.origin", service.origin());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("net.garberex.mobile", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("The app is open on " + service.origin() + "; its screen is in target/screen.png");
        service.stop();
    }
}

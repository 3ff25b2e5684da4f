package builders.are.we.keyplan.uitzend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import builders.are.we.keyplan.uitzend.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app from BootstrapActivity against the stand-in API
 * server, prints each activity it reaches with its visible texts and writes a PNG of the last
 * screen to target/app-start.png. With -Dstart.login=company/username/password it signs in on the
 * login screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        platform.launch();
        platform.waitFor("the first screen after the splash", () -> platform.reached.size() > 1);
        String login = System.getProperty("start.login");
        if (login != null && platform.top() instanceof LoginActivity) {
            String[] parts = login.split("/", 3);
            fillLogin((LoginActivity) platform.top(), parts[0], parts[1], parts[2]).findViewById(R.id.sign_in_button).performClick();
        }
        platform.runFor(5000);

        for (Activity activity : platform.reached) {
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isDestroyed() ? "" : ": " + Platform.visibleTexts(activity)));
        }

        View screen = platform.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }
}

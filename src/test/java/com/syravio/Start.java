/*
 * Runs the one test in Screen through JUnitCore from a plain main method, so the launcher screen
 * can be rendered without a build tool's test runner. Screen builds SyraVioActivity with native
 * graphics on a fixed 360 by 640 dp xhdpi configuration and draws its decor view into a bitmap. It
 * saves the bitmap as a PNG and then walks the visible view tree, printing each non-empty text.
 */
package com.syravio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity SyraVioActivity with Robolectric as its host, writes a
 * PNG of the screen to the file named by -Dscreenshot.file and prints the texts the screen shows.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        // Each failure's stack trace goes to standard error.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 when the test passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {

        @Test
        public void show() throws Exception {
            SyraVioActivity activity = Robolectric.buildActivity(SyraVioActivity.class).setup().visible().get();
            // The looper is drained before drawing so that layout and any posted updates have run.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which needs the window attached by
            // visible().
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file defaults to screenshot.png in the working directory.
            String file = System.getProperty("screenshot.file", "screenshot.png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ", saved as " + file + ":");
            print(root);
        }

        private static void print(View view) {
            // A view that is not visible is skipped with all its children, since they cannot be
            // seen either.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            // Children are printed depth-first in child order, so the output follows the order of
            // the view tree.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}

/*
 * Launches the main screen once under Robolectric with native graphics, after starting three stub
 * server processes and a TrackerHost. It then draws the window's decor view into a bitmap saved as
 * target/main-screen.png, and prints the title and every text on screen. Each StubServer
 * constructor blocks until its process has printed a listening line. So all three are up before
 * the activity is built, and each is stopped at the end after its first captured line is printed.
 */
package com.nordanex.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host here, Robolectric, with the three stub servers running: launches
 * MainActivity, saves a screenshot to target/main-screen.png and prints the screen's texts.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Walks the view tree depth first, printing each TextView's text or, when it is empty, its
     * hint in brackets. Views that are neither TextViews nor groups print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            System.out.println("  " + (text.isEmpty() ? "[" + textView.getHint() + "]" : text));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        // Each constructor returns only after its stub printed a line containing listening, and
        // throws after about 30 s otherwise.
        StubServer[] stubs = {new StubServer("LiveTrack24Stub"), new StubServer("PureTrackStub"), new StubServer("OGNStub")};
        // Kept for its side effects only: fixed clock, granted permissions, battery level, fake
        // SMS service and GPS provider, all set before the activity starts.
        new TrackerHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread work so anything the activity posted has happened before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getTitle());
        printTexts(screen);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        for (StubServer stub : stubs) {
            // Never empty, because the constructor succeeded only after reading at least one line.
            System.out.println(stub.lines().get(0));
            stub.stop();
        }
    }
}

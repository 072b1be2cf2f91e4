/*
 * Opens the soundboard screen with a Host in place and waits until its list has rows. It then lays
 * the window out at 480 by 800, prints the action bar title and each row's text, and draws the
 * window into a bitmap saved as PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.mivorio.dev230101.app298731;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its user would, in Robolectric: `mvn -q test -Dtest=Launcher`. Prints what the
 * screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Host comes before the activity, so its binders are registered when the screen binds.
        Host host = new Host();
        Audio33105 screen = Robolectric.buildActivity(Audio33105.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View decor = screen.getWindow().getDecorView();
        // The decor is measured and laid out by hand so the RecyclerView creates its row children
        // before they are counted and drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);

        System.out.println(screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to TextView, so a row of another view type would throw
            // ClassCastException.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

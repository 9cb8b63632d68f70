/*
 * Starts whatever activity the launcher intent names and checks that it is NavigationActivity
 * showing HomeFragment with the record count. It then saves the drawn screen as a PNG and prints
 * its visible texts. The class's native graphics mode is what makes the drawing produce real
 * pixels.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlenix.birdsinfo.fragments.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher intent. It also serves as the README's start command: it saves
 * a picture of the first screen to target/home-screen.png and prints the screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherIntentShowsTheHomeScreenWithTheInstalledRecords() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is taken from the manifest's launcher entry, so the test follows whatever the
        // manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(activity instanceof NavigationActivity);

        NavigationActivity navigation = (NavigationActivity) activity;
        waitFor(() -> navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation) instanceof HomeFragment);
        // The home count field must show the same number as the database, which holds 21 records.
        assertEquals(21, database.countRecords());
        TextView recordCount = activity.findViewById(R.id.count2);
        assertEquals(String.valueOf(database.countRecords()), recordCount.getText().toString());

        View screen = activity.getWindow().getDecorView();
        // setup has laid the window out, so the decor view has a non-zero size to copy.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Screen saved to " + file.getAbsolutePath() + "\nTexts on screen: " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped with its whole subtree, so only texts a user could
        // see are listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Boots the app under Robolectric and records what its first screen shows. start() asks the
 * package manager which activity answers the launcher intent, builds that activity through
 * setup(), and lets Host.run(3000) run before anything is read. The window's decor view is then
 * drawn into a bitmap, and the latest dialog, if it is showing, is drawn dimmed and centred on top
 * of it. printTexts walks each view tree to print the visible text, and the bitmap is saved as a
 * PNG.
 */
package com.vallavio.android.flashcards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as its host would (run with: mvn -q test -Dtest=StartApp): Robolectric creates
 * the application and the launcher activity from the manifest; the screen, with any dialog over
 * it, is written to target/screen.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Host.installMedia(context);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        // The first match is used, so get(0) throws if the manifest declares no launcher activity.
        Class<? extends Activity> launcherClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        Host.run(3000);

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's measured size; a view that was never laid out has
        // size zero, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("Screen of " + launcherClass.getName() + ":");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog's own offset is ignored; for example, a 1080-wide screen with a 900-wide
            // dialog puts the dialog 90 pixels from the left.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("Dialog over it:");
            printTexts(dialogView);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown() also checks ancestors, so a hidden branch is skipped with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

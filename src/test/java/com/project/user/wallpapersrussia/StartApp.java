package com.project.user.wallpapersrussia;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import wallpaperserver.WallpaperServer;

/**
 * The start, not a test (its name keeps it out of the default run): starts the wallpaper server
 * stand-in on stubs/sample, points the app at it, launches MainActivity under Robolectric, its host
 * here, agrees to the consent dialog as a user would and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WallpaperServer server = new WallpaperServer(Paths.get("stubs/sample"), 0);
        WithServer.pointAppAt(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        Button agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        System.out.println("Dialog: " + title.getText() + " [" + agree.getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        System.out.println("Tap: " + agree.getText());
        agree.performClick();

        WithServer.idleUntil(() -> WithServer.gridCount(activity) > 0 || ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Grid items: " + WithServer.gridCount(activity));
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}

/*
 * Drives MainActivity under Robolectric against the server from WithServer, which holds two images
 * in Природа and one in Города. The tests cover the consent dialog's two buttons, the grid loaded
 * for the checked category, switching category from the drawer, the contact menu, and the error
 * shown when the list or the category can't be had. Tests that skip the dialog call consentGiven
 * before launch, because the dialog is already decided once setup returns.
 */
package com.project.user.wallpapersrussia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class MainActivityTest extends WithServer {

    /**
     * setup runs create, start and resume, so the activity is on screen and any dialog is already
     * shown.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tap(AlertDialog dialog, int button) {
        // Idling the main looper lets what the click posted run before the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a frame of the drawer's slide, which Robolectric does not draw, and tells if it is open. */
    private static boolean open(DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void agreeSavesConsentAndLoadsTheGrid() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so back can't dismiss the dialog without an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Согласен", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        // This is the same value consentGiven writes, so a later launch skips the dialog.
        assertEquals(1, app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).getInt("mypermission", 0));
        // Two grid items are the two images of Природа, the category loaded first.
        idleUntil(() -> gridCount(activity) == 2);
    }

    @Test
    public void disagreeClosesTheApp() {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedConsentSkipsTheDialogAndShowsTheCheckedCategory() throws Exception {
        consentGiven();
        MainActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());
        // Requests for both thumb_ files show that the grid loads thumbnails, not the full images.
        idleUntil(() -> gridCount(activity) == 2
                && server.requested.containsAll(Arrays.asList("/Природа/thumb_a.png", "/Природа/thumb_b.png")));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar3).getVisibility());
    }

    @Test
    public void drawerPicksAnotherCategory() throws Exception {
        consentGiven();
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        idleUntil(() -> gridCount(activity) == 2);
        // The drawer is found open once the first category has loaded. It is closed without
        // animation so that the toolbar's navigation button can be shown to open it again.
        assertTrue(open(drawer));
        drawer.closeDrawer(GravityCompat.START, false);
        clickNavigation(activity.findViewById(R.id.toolbar));
        idleUntil(() -> open(drawer));

        NavigationView navigation = activity.findViewById(R.id.navigationView);
        // Picking Города checks it, retitles the screen and reloads the grid with its single
        // image, and the drawer ends up closed.
        navigation.getMenu().performIdentifierAction(R.id.cities, 0);
        assertTrue(navigation.getMenu().findItem(R.id.cities).isChecked());
        assertEquals("Города", activity.getTitle().toString());
        idleUntil(() -> gridCount(activity) == 1 && !open(drawer));
    }

    @Test
    public void contactUsSendsMailAndFinishes() {
        consentGiven();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail is addressed to this address, and the app finishes right after starting the
        // chooser.
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noServerShowsTheErrorAndStopsTheProgressBar() throws Exception {
        consentGiven();
        // With the server stopped before launch, the list request fails.
        server.stop();
        MainActivity activity = launch();
        String error = activity.getString(R.string.error_internet);
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar3).getVisibility());
        assertEquals(0, gridCount(activity));
    }

    @Test
    public void categoryTheServerLacksShowsTheError() throws Exception {
        consentGiven();
        // The files go first because a folder must be empty to be deleted. The list then has only
        // Города while the checked category is still Природа, and the app shows the same error as
        // with no server.
        for (File file : new File(folder.getRoot(), "Природа").listFiles()) file.delete();
        new File(folder.getRoot(), "Природа").delete();
        MainActivity activity = launch();
        String error = activity.getString(R.string.error_internet);
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, gridCount(activity));
    }
}

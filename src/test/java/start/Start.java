/*
 * Drives one launch under Robolectric: the launch intent picks the first activity, a pending
 * permission request is granted and answered, and the main looper is stepped until that activity
 * starts another, which is then built visible. The main screen's visible drawer titles and home
 * texts are printed. The screen is laid out at 480x800 and drawn into a bitmap that is saved as
 * PNG. The test returns early, without failing, when no next activity starts.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.R;

/**
 * Starts the app as a user does (README: "Start"): the manifest's LAUNCHER activity, the permission
 * request answered "allow", the splash delay, then prints the screen and saves target/start.png.
 * The server stand-in is running (surefire's listener).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by name from the launch intent's component, so the test follows
        // whatever the manifest marks as launcher; setup() runs create, start and resume.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();

        // Only the last request is answered; null means the splash asked for nothing, and the loop
        // below starts at once.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            // Granting in the shadow application before calling the callback means any permission
            // check the callback makes already sees them granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed(request.requestedPermissions));
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        Intent next = null;
        // Up to 100 rounds of a 50 ms real sleep plus 100 ms of looper time, about 5 s of wall
        // clock and 10 s of main-looper time; the sleep gives work on other threads time to post
        // back before the looper is idled.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            next = shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null; // the permission dialog
        }
        if (next == null) {
            System.out.println("Screen: " + splash.getClass().getName() + " (the app did not go on)");
            return;
        }
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().visible().get();
        // One more second of looper time lets work the new activity posted to the main thread run
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        System.out.println("Screen: " + main.getClass().getName());
        // Hidden items are skipped, so the printed line lists only what the user sees, each
        // preceded by " | ".
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).isVisible()) items.append(" | ").append(drawer.getItem(i).getTitle());
        }
        System.out.println("Drawer:" + items);

        View root = main.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480x800 whatever it asks for; with NATIVE graphics
        // mode, draw() puts real pixels into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(main.findViewById(R.id.fragment_container), texts);
        System.out.println("Home:" + texts);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Android's groups of the manifest's dangerous permissions, as of API 25. */
    private static final String[][] GROUPS = {
            {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}};

    /**
     * What "allow" grants: the permissions asked and, for an app that targets below API 26, as
     * Android does, the manifest's other permissions of their groups.
     */
    public static String[] allowed(String[] asked) throws Exception {
        // GET_PERMISSIONS fills requestedPermissions with the manifest's declared permissions, so
        // a group only widens to permissions the app declares.
        PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        if (app.applicationInfo.targetSdkVersion >= 26) {
            return asked;
        }
        List<String> granted = new ArrayList<>(Arrays.asList(asked));
        for (String[] group : GROUPS) {
            // Example: asked {READ_EXTERNAL_STORAGE} with both storage permissions declared gives
            // {READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}; each group
            // member is added, so an asked one appears twice.
            if (!Collections.disjoint(granted, Arrays.asList(group))) {
                for (String p : group) {
                    if (Arrays.asList(app.requestedPermissions).contains(p)) granted.add(p);
                }
            }
        }
        return granted.toArray(new String[0]);
    }

    /**
     * Depth first, parent before children; a view that is not VISIBLE cuts off its whole subtree,
     * and line breaks become spaces so each text stays on the printed line.
     */
    private static void collectTexts(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

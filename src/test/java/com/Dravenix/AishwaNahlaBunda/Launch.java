/*
 * Finds the launcher activity named by -Dscreen, builds it through an ActivityController and then
 * performs the -Dactions steps one at a time. Each step goes through act(), which reads the
 * current activity from the controller, and is followed by show(). show() lets the Device run
 * background work for a while, prints the title, list rows, player bar, dialog, toast and started
 * intents, and then has draw() render the window to a numbered PNG. The controller and the step
 * counter are shared by all of these methods, and start() must set up the controller before any
 * action or show() runs.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see README): starts a screen from its MAIN/LAUNCHER entry in the manifest the
 * way Android would, inside Robolectric, with {@link Device} playing the system's part. It prints
 * what the screen shows and writes a PNG of it after the start and after each user action.
 *
 * <pre>mvn -q test -Dtest=Launch [-Dscreen=Audio585285] [-Dactions="tap:0;wait:3000;menu:share"]</pre>
 *
 * Actions, separated by ';': tap:ROW, click:VIEW_ID, menu:ITEM_ID, up, context:ROW:TITLE,
 * dialog:positive|negative, permit, rotate, wait:MILLIS. The stub media server must be running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * The device lets screens bind AudioService and AudioCacheService, and show() runs their
     * queued work through it.
     */
    private final Device device = new Device().bindable(AudioService.class, AudioCacheService.class);
    /**
     * Set once in start(). act() and show() call get() every time because a rotate replaces the
     * activity it holds.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * A relative path, so the PNGs land under the directory the test is run from.
     */
    private final File out = new File("target/launch");
    /**
     * Numbers the PNGs in order across all show() calls: the start writes -00, the first action
     * -01, and so on.
     */
    private int step;

    @Test
    public void start() throws Exception {
        // This is the same MAIN/LAUNCHER query a home screen makes, limited to this app's package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
        Class<? extends Activity> screen = null;
        for (ResolveInfo entry : device.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = entry.activityInfo.name;
            // Without -Dscreen, the default is the entry's own simple name, so the first entry
            // always matches. With -Dscreen=Audio585285, only a class name ending in
            // ".Audio585285" matches.
            if (name.endsWith("." + System.getProperty("screen", name.substring(name.lastIndexOf('.') + 1)))) {
                try {
                    // An entry whose class cannot be loaded is passed over and the search goes on.
                    screen = Class.forName(name).asSubclass(Activity.class);
                    break;
                } catch (ClassNotFoundException notBuiltYet) {
                    // The next launcher entry.
                }
            }
        }
        // This is reached when nothing matched, or when every match failed to load; with no
        // property set, the message reads "null".
        if (screen == null) {
            throw new IllegalArgumentException("no launcher entry for " + System.getProperty("screen"));
        }
        // The provider is registered before the activity is built, so MediaStore calls made during
        // the screen's creation already resolve.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // setClassName turns the implicit launcher intent into an explicit one for the chosen
        // class, and setup() takes the activity through create, start and resume as a real launch
        // would.
        controller = Robolectric.buildActivity(screen, launcher.setClassName(device.app, screen.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        show("start " + screen.getSimpleName());
        String actions = System.getProperty("actions", "");
        // Empty pieces, such as those from ";;" or a trailing ';', are skipped. The limit of 3
        // keeps a context title whole even if it contains colons: "context:0:Set as: x" splits
        // into "context", "0" and "Set as: x".
        for (String action : actions.split(";")) {
            if (!action.trim().isEmpty()) {
                act(action.trim().split(":", 3));
                show(action.trim());
            }
        }
    }

    private void act(String[] parts) {
        Activity activity = controller.get();
        switch (parts[0]) {
            case "tap":
                Device.row(list(), Integer.parseInt(parts[1])).performClick();
                break;
            case "click":
                // The id name is looked up at run time, so "click:pause" clicks the view whose id
                // is R.id.pause.
                activity.findViewById(id(parts[1])).performClick();
                break;
            case "menu":
                // The shadow delivers the click to the activity's options-menu handler, just as a
                // tap on that item would.
                shadowOf(activity).clickMenuItem(id(parts[1]));
                break;
            case "up":
                shadowOf(activity).clickMenuItem(android.R.id.home);
                break;
            case "context":
                // When no context item has that title, the run notes it and goes on instead of
                // failing.
                if (!Device.pick(activity, Device.contextMenu(Device.row(list(), Integer.parseInt(parts[1]))), parts[2])) {
                    System.out.println("  (no context item \"" + parts[2] + "\")");
                }
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a support AlertDialog that is still showing is answered. Any word other
                // than "positive" presses the negative button.
                if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                    ((android.support.v7.app.AlertDialog) dialog)
                            .getButton(parts[1].equals("positive") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
                } else {
                    System.out.println("  (no dialog with buttons)");
                }
                break;
            case "permit":
                // This reads the activity's last permission request and grants all of its
                // permissions in the shadow application.
                String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                shadowOf(device.app).grantPermissions(permissions);
                // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
                // every permission is reported as granted under the request's own code.
                int[] granted = new int[permissions.length];
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, granted);
                break;
            case "rotate":
                // recreate() destroys the activity and builds a new one, as a configuration change
                // does; controller.get() returns the new instance afterwards.
                controller.recreate();
                break;
            case "wait":
                device.advance(Long.parseLong(parts[1]));
                break;
            default:
                // An unknown action ends the run with an exception rather than being skipped.
                throw new IllegalArgumentException("unknown action " + parts[0]);
        }
    }

    private int id(String name) {
        // getIdentifier returns 0 when the package has no id of that name.
        return device.app.getResources().getIdentifier(name, "id", device.app.getPackageName());
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    /** Lets the services, managers and tasks run for a moment, then prints the screen and writes its PNG. */
    private void show(String what) throws Exception {
        // This pumps for 1.5 seconds of real time in 20 ms sleeps, about 75 calls to device.run(),
        // so background threads get wall-clock time between passes.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            device.run();
            Thread.sleep(20);
        }
        Activity activity = controller.get();
        System.out.println("== " + what);
        // AppCompat screens keep their title in the support action bar, so that title is used when
        // the bar exists; otherwise the activity's own title is used.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("title: " + title);
        RecyclerView list = list();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A list with no adapter prints as empty.
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // A holder of its own, so the list on the screen keeps its layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // Each row prints as "  > 1. TITLE  STATUS". The ">" marks the row whose row_current
            // view is visible, and hidden or missing texts print as empty.
            System.out.println(String.format("  %s %d. %s  %s", visible(row, R.id.row_current) ? ">" : " ", i,
                    text(row, R.id.row_title), text(row, R.id.row_status)));
        }
        // Only screens that contain the music_controls view print a player line.
        View controls = activity.findViewById(R.id.music_controls);
        if (controls != null) {
            System.out.println(String.format("player: %s  %s / %s  [%s]", text(controls, R.id.track_title),
                    text(controls, R.id.time_current), text(controls, R.id.time_total),
                    visible(controls, R.id.pause) ? "pause" : "play"));
        }
        // The latest dialog is listed only while it is showing; the same value is passed to draw()
        // below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog:" + texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // The reset keeps the same toast from printing again at the next show().
            ShadowToast.reset();
        }
        Intent started;
        // This drains the queue of started intents, so each is printed once, at the first show()
        // after it started.
        while ((started = shadowOf(device.app).getNextStartedActivity()) != null) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
        out.mkdirs();
        // The name is the activity's simple name plus the zero-padded step, for example
        // Audio585285-03.png.
        File png = new File(out, String.format("%s-%02d.png", activity.getClass().getSimpleName(), step++));
        draw(activity, dialog, png);
        System.out.println("picture: " + png.getPath());
    }

    /**
     * Lays out the activity's decor view at the display size, draws it on white and, if a dialog
     * is showing, draws the dialog over it.
     */
    private static void draw(Activity activity, Dialog dialog, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts out transparent; white keeps empty areas light in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is 9/10 of the screen width and at most the screen height. Translating it
            // by width / 20 leaves equal margins: at a width of 320 it is 288 wide and starts at x
            // = 16. It is also centred vertically.
            window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // A half-transparent black wash dims the screen behind the dialog.
            canvas.drawColor(0x80000000);
            canvas.translate(width / 20f, (height - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown() is false if the view or any ancestor is hidden, so only visible, non-empty
        // texts are collected, in depth-first order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Returns an empty string for a missing view, a view that is not a TextView, or one that
        // is not VISIBLE, so printed lines keep their shape.
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : "";
    }

    private static boolean visible(View parent, int id) {
        View view = parent.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}

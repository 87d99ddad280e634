package com.elreto.gba2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

// The start: the device's part around the app, hosted by Robolectric. Not a test (left out of the
// test run); run it with: mvn -B test -Dtest=Start -Droms=DIR [-Dtap=ROW | -Dpick=FILE]
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // copy the ROM folder to the emulated external storage
        File storage = Environment.getExternalStorageDirectory();
        // Without -Droms the path is empty and listFiles gives null, hence the guard; subfolders
        // are not copied.
        File[] roms = new File(System.getProperty("roms", "")).listFiles(File::isFile);
        for (File rom : roms == null ? new File[0] : roms)
            Files.copy(rom.toPath(), new File(storage, rom.getName()).toPath());

        // the user taps Allow, then the launcher starts the app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        waitForScan(activity);
        for (String row : rows(activity))
            System.out.println(row);

        // optionally the user taps a row, or browses to a file that a file manager hands back
        Intent next = null;
        if (System.getProperty("tap") != null) {
            ListView listViewFiles = (ListView) activity.findViewById(R.id.listViewFiles);
            // Zero-based, in the printed order; a value that is not a number throws.
            listViewFiles.performItemClick(null, Integer.parseInt(System.getProperty("tap")), 0);
            next = shadowOf(activity).getNextStartedActivity();
        } else if (System.getProperty("pick") != null) {
            activity.findViewById(R.id.buttonBrowse).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The picked local path reaches the app as a file URI.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(System.getProperty("pick")))));
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next != null) {
            System.out.println("started " + next.getComponent().getClassName() + " with " + next.getData());
            activity = open(next);
        }
        // Relative to the working directory; the target folder must already exist.
        writeScreen(activity, new File("target/screen.png"));
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name its component; a class that is not an Activity throws
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // runs the main thread until the scan has ended and the scan button is enabled again
    static void waitForScan(Activity activity) throws InterruptedException {
        Button buttonScan = (Button) activity.findViewById(R.id.buttonScan);
        // At most 1000 waits of 10 ms, about ten seconds; on timeout it returns quietly and the
        // caller's checks decide. The main looper is idled each round so queued main-thread work
        // can run.
        for (int i = 0; i < 1000 && !buttonScan.isEnabled(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    // each row as the list shows it: file name, then path
    static List<String> rows(Activity activity) {
        ListView listViewFiles = (ListView) activity.findViewById(R.id.listViewFiles);
        ListAdapter adapter = listViewFiles.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listViewFiles);
            rows.add(((TextView) row.findViewById(R.id.textViewFileName)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.textViewPath)).getText());
        }
        return rows;
    }

    static void writeScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out already; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }
}

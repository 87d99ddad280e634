/*
 * Robolectric tests of SelectGameActivity, which lists ROM files found on the emulated external
 * storage, keeps their paths in a cache file and starts the emulator activity with the chosen
 * file. Each test builds files under storage with the file and zip helpers and builds the
 * activity, through launch when a scan is expected. It then drives permission results, button
 * clicks, list taps or picker results. The checks read the shown rows through Start.rows, the
 * cache file through CACHE and started intents through Robolectric shadows. A scan runs off the
 * main thread and disables the scan button until it ends, so tests call Start.waitForScan before
 * reading rows or the cache.
 */
package com.elreto.gba2;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLExtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectGameActivityTest {
    /**
     * Every path the tests create, and every path expected in rows or in the cache, lies under
     * this directory.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Relative path of the cache the activity keeps, one ROM path per line; most tests read it
     * back, and one writes it before the activity starts.
     */
    private static final String CACHE = "Android/data/com.elreto.gba2/listrom.txt";
    private final File cache = new File(storage, CACHE);
    /**
     * Where a first launch with the permission puts a sample ROM; it is the first row in those
     * tests.
     */
    private final File sample = new File(storage, "sample.gba");

    /**
     * Creates any missing parent directories, so nested paths such as "x/y/old.gb" work, and
     * overwrites an existing file.
     */
    private File file(String path, String content) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Writes a one-byte, one-entry zip; the scan test shows that the entry's name decides whether
     * the zip counts as a ROM. It makes no parent directories, so the scan test creates
     * x/color.Gbc before the zips in x/.
     */
    private File zip(String path, String entry) throws Exception {
        File file = new File(storage, path);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
        }
        return file;
    }

    /**
     * The permission is granted before the activity is built, so the activity already sees it
     * while being set up; waitForScan then polls at most 1000 times, 10 ms apart.
     */
    private SelectGameActivity launch(boolean granted) throws Exception {
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        SelectGameActivity activity = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        Start.waitForScan(activity);
        return activity;
    }

    /**
     * Same format as Start.rows builds: for games/a.gba this is "a.gba  " followed by the full
     * path under storage.
     */
    private static String row(File file) {
        return file.getName() + "  " + file.getPath();
    }

    @Test
    public void firstLaunchCopiesSampleListsRomsAndCachesThem() throws Exception {
        File rom = file("games/a.gba", "rom");
        SelectGameActivity activity = launch(true);

        assertEquals(Arrays.asList(row(sample), row(rom)), Start.rows(activity));
        assertEquals(Arrays.asList(sample.getPath(), rom.getPath()), Files.readAllLines(cache.toPath()));
    }

    @Test
    public void launchWithCacheShowsExistingCachedPathsUpToFirstEmptyLine() throws Exception {
        File rom = file("a.gba", "rom");
        File afterEmptyLine = file("b.gba", "rom");
        // The cache holds a present ROM, a missing gone.gba, an empty line, then b.gba; only the
        // first is shown, because missing files are dropped and reading stops at the empty line.
        file(CACHE, rom + "\n" + storage + "/gone.gba\n\n" + afterEmptyLine + "\n");
        SelectGameActivity activity = Robolectric.buildActivity(SelectGameActivity.class).setup().get();

        // The permission is never granted here, and the enabled button shows no scan started; the
        // missing sample shows that nothing was copied.
        assertTrue("no scan runs", activity.findViewById(R.id.buttonScan).isEnabled());
        assertEquals(Arrays.asList(row(rom)), Start.rows(activity));
        assertFalse(sample.exists());
    }

    @Test
    public void scanButtonFindsRomsAndRomZipsOutsideAppFoldersAndRewritesCache() throws Exception {
        SelectGameActivity activity = launch(true);
        // These files are made after launch, so only the button's scan can find them; text.zip,
        // broken.zip, notes.txt and the files under Android/data and Android/obb must be left out.
        File upper = file("A.GBA", "rom");
        File gb = file("x/y/old.gb", "rom");
        File gbc = file("x/color.Gbc", "rom");
        File packed = zip("x/packed.zip", "dir/game.GBC");
        zip("x/text.zip", "readme.txt");
        file("x/broken.zip", "not a zip");
        file("x/notes.txt", "text");
        file("Android/data/other/hidden.gba", "rom");
        file("Android/obb/other/hidden.gb", "rom");

        activity.findViewById(R.id.buttonScan).performClick();
        // The button is disabled right after the click, before the scan ends.
        assertFalse(activity.findViewById(R.id.buttonScan).isEnabled());
        Start.waitForScan(activity);

        Set<String> rows = new HashSet<>();
        Set<String> paths = new HashSet<>();
        for (File found : Arrays.asList(sample, upper, gbc, packed, gb)) {
            rows.add(row(found));
            paths.add(found.getPath());
        }
        // Sets are compared because the scan's order is not asserted.
        assertEquals(rows, new HashSet<>(Start.rows(activity)));
        assertEquals(paths, new HashSet<>(Files.readAllLines(cache.toPath())));
        // /proc/self/fd lists this process's open descriptors; one that resolves under storage
        // would be a file the scan left open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse("no zip is left open", fd.getCanonicalPath().startsWith(storage.getCanonicalPath()));

        // a scan that finds nothing keeps the list as it was
        for (String path : paths)
            new File(path).delete();
        activity.findViewById(R.id.buttonScan).performClick();
        Start.waitForScan(activity);
        assertEquals(rows, new HashSet<>(Start.rows(activity)));
    }

    @Test
    public void permissionIsRequestedAndOnlyAGrantCopiesTheSampleAndRescans() throws Exception {
        SelectGameActivity activity = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // Removing the cache folder and the sample lets the later checks show which permission
        // result recreates them.
        File dataDirectory = cache.getParentFile();
        Files.delete(cache.toPath());
        Files.delete(dataDirectory.toPath());
        // a device refuses the first launch's copy before the grant
        Files.delete(sample.toPath());
        // A denial and an empty result array must both leave the folder and the sample uncreated
        // and start no scan.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[0]);
        assertFalse(dataDirectory.exists());
        assertFalse(sample.exists());
        assertTrue(activity.findViewById(R.id.buttonScan).isEnabled());

        // Only a grant recreates the data folder and starts a scan, and the cache then holds just
        // the sample path, so the sample was copied again.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dataDirectory.exists());
        assertFalse("a scan runs", activity.findViewById(R.id.buttonScan).isEnabled());
        Start.waitForScan(activity);
        assertEquals(Arrays.asList(sample.getPath()), Files.readAllLines(cache.toPath()));
    }

    @Test
    public void afterADenialTheRationaleShowsAndCancellingItAsksAgain() throws Exception {
        // With a rationale due, the activity shows the dialog first and requests nothing yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        SelectGameActivity activity = launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_permission), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.cancel();
        // The cancel is handled through the main looper, so it must be idled before the request
        // shows up.
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void tappingARowOpensItsFileInTheEmulator() throws Exception {
        SelectGameActivity activity = launch(true);
        ListView listViewFiles = (ListView) activity.findViewById(R.id.listViewFiles);
        // Position 0 is the sample row, which launch(true) always puts first.
        listViewFiles.performItemClick(null, 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SDLExtActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(sample), started.getData());
    }

    @Test
    public void browseOpensThePickedFileInTheEmulatorAndNothingWhenCancelled() throws Exception {
        SelectGameActivity activity = launch(true);
        activity.findViewById(R.id.buttonBrowse).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, pick.requestCode);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker asks for any type of content.
        assertEquals("*/*", picker.getType());

        // A cancelled pick must start nothing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Uri picked = Uri.parse("content://files/game.gba");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SDLExtActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(picked, started.getData());
    }

    @Test
    public void browseWithoutAFileManagerShowsAToast() throws Exception {
        SelectGameActivity activity = launch(true);
        // With activity checking on, starting an intent that no installed activity handles throws,
        // and the activity answers with this toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.buttonBrowse).performClick();
        assertEquals("Please install a File Manager.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getExtensionTakesTheLastDotInLowerCase() {
        // The text after the last dot, lower-cased: "game.GB.ZIP" gives "zip"; a trailing dot or
        // no dot gives "".
        assertEquals("zip", ScanSDCardThread.getExtension("game.GB.ZIP"));
        assertEquals("", ScanSDCardThread.getExtension("game."));
        assertEquals("", ScanSDCardThread.getExtension("game"));
    }
}

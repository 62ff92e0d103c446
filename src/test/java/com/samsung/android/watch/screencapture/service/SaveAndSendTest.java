/*
 * Drives ScreenCaptureService's save step through Host.save and checks the results in
 * DCIM/Screenshots, in the MediaStoreProvider stub and on the DataLayer phone, whose folder is a
 * fresh temporary one for each test. setUp runs before each test: it marks the clock package as
 * last used, registers the media store and connects phone-1, and only then sets up the service. No
 * test checks the outcome right after the save call. Each one waits with Host.await, either for
 * the phone's file and the scan or, through saveAndWaitForTheWorker, for one more "end thread job"
 * log line.
 */
package com.samsung.android.watch.screencapture.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.PowerManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.wearable.WearableStatusCodes;
import com.samsung.android.watch.screencapture.Host;
import com.samsung.android.watch.screencapture.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.DataLayer;
import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataLayer.class)
public class SaveAndSendTest {
    @Rule
    public TemporaryFolder phoneFolder = new TemporaryFolder();

    private final File screenshots = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
    /**
     * Not square, so the decoded width and height show that the saved PNG keeps the frame's own
     * size.
     */
    private final Bitmap frame = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
    private ScreenCaptureService service;
    private MediaStoreProvider mediaStore;
    private DataLayer.Phone phone;

    @Before
    public void setUp() {
        // The regex below expects "_clock" in the file name, which is the last part of this
        // package name.
        Host.topApp("com.example.watch.clock");
        mediaStore = MediaStoreProvider.register();
        phone = DataLayer.connect("phone-1", phoneFolder.getRoot());
        service = Robolectric.setupService(ScreenCaptureService.class);
    }

    /**
     * Counts the log lines before saving, so the wait is for a new line. On the second call in one
     * test the count is 1, and the wait lasts until it reaches 2.
     */
    private void saveAndWaitForTheWorker() throws Exception {
        long jobs = Host.logged("end thread job");
        Host.save(service, frame);
        Host.await(() -> Host.logged("end thread job") > jobs);
    }

    @Test
    public void savedImageIsScannedAndSentToThePhone() throws Exception {
        Host.save(service, frame);
        Host.await(() -> phoneFolder.getRoot().list().length > 0 && !mediaStore.scanned.isEmpty());

        String[] saved = screenshots.list();
        assertEquals(1, saved.length);
        String name = saved[0];
        assertTrue(name, name.matches("Screenshot_\\d{8}_\\d{6}_clock\\.png"));
        File file = new File(screenshots, name);
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        assertEquals(30, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
        // The scan is recorded under the canonical path, so the file's raw path is not what gets
        // compared.
        assertTrue(mediaStore.scanned.containsKey(file.getCanonicalPath()));
        // Exactly one message went to the phone: a JSON object naming the saved file.
        assertEquals("[{\"msgId\":\"screencapture_image_file_info\",\"fileName\":\"" + name + "\"}]",
                phone.messages.toString());
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(phoneFolder.getRoot(), name).toPath()));
    }

    @Test
    public void powerSaveModeSendsNothing() throws Exception {
        shadowOf(service.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);

        saveAndWaitForTheWorker();

        // The image is still saved; only the sending to the phone is skipped.
        assertEquals(1, screenshots.list().length);
        assertTrue(phone.messages.isEmpty());
        assertEquals(0, phoneFolder.getRoot().list().length);
    }

    @Test
    public void secondSaveInTheSameSecondIsMarked() throws Exception {
        // Both saves fall in one second when they start early in it.
        while (System.currentTimeMillis() % 1000 > 300) {
            Thread.sleep(10);
        }
        // Two saves in one second get the same timestamp, so the second file must carry "(1)"
        // before the extension.
        saveAndWaitForTheWorker();
        saveAndWaitForTheWorker();

        String[] saved = screenshots.list();
        assertEquals(2, saved.length);
        // The list order is not fixed. The marked name is three characters longer, so the shorter
        // name is the first save.
        String first = saved[0].length() < saved[1].length() ? saved[0] : saved[1];
        String second = first.replace(".png", "(1).png");
        assertTrue(second, new File(screenshots, second).exists());
    }

    @Test
    public void failedSendShowsAToastUnlessThePhoneIsNotConnected() throws Exception {
        phone.failWith(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED);
        saveAndWaitForTheWorker();
        assertNull(ShadowToast.getLatestToast());

        // The same phone now fails with another code, and the next failed send must show the
        // couldnt_send_to_phone text.
        phone.failWith(CommonStatusCodes.INTERNAL_ERROR);
        saveAndWaitForTheWorker();
        assertEquals(service.getString(R.string.couldnt_send_to_phone), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks SyncService as the receiving end of the DataLayer stub. phone-1 offers bytes on a
 * channel, the service is told the channel opened, and the file should appear under the service's
 * external files root. setUp builds the service, connects the phone and keeps that root for the
 * assertions. The tests also cover names outside the sync prefix, closing a channel the watch
 * opened, and what the capability and start callbacks log.
 */
package com.samsung.android.watch.screencapture.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.Intent;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.watch.screencapture.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DataLayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataLayer.class)
public class SyncServiceTest {
    private static final byte[] BYTES = "from the phone".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder phoneFolder = new TemporaryFolder();

    private SyncService service;
    private DataLayer.Phone phone;
    private File filesDir;

    @Before
    public void setUp() {
        service = Robolectric.setupService(SyncService.class);
        phone = DataLayer.connect("phone-1", phoneFolder.getRoot());
        filesDir = service.getExternalFilesDir("");
    }

    /**
     * Loopers are idled after onChannelOpened so that any work it posted has run before the test
     * goes on. The channel is returned so the caller can pass it to onInputClosed.
     */
    private DataLayer.Channel receive(String path) {
        DataLayer.Channel channel = phone.offer(path, BYTES);
        service.onChannelOpened(channel);
        Host.idleLoopers();
        return channel;
    }

    @Test
    public void fileOfferedOnTheSyncPathIsReceivedIntoTheFilesFolder() throws Exception {
        // The completion line names the full target path, so this counts that exact line only.
        service.onInputClosed(receive("/w_apps_screen_capture/notes.txt"), 0, 0);

        assertEquals(1, Host.logged("receiving file is completed! " + new File(filesDir, "notes.txt")));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(filesDir, "notes.txt").toPath()));
    }

    @Test
    public void nameLeavingTheFolderTheBarePrefixOrAnotherPathWritesNothing() {
        // Three bad cases follow: a name that climbs to the parent folder, the bare prefix with no
        // name, and a path with another prefix. Only the first logs "invalid file path", and none
        // writes into or beside the files root.
        receive("/w_apps_screen_capture/../x");
        service.onInputClosed(receive("/w_apps_screen_capture"), 0, 0);
        service.onInputClosed(receive("/other/notes/from/the/phone.txt"), 0, 0);

        assertFalse(new File(filesDir.getParentFile(), "x").exists());
        assertEquals(0, filesDir.list().length);
        assertEquals(1, Host.logged("invalid file path: ../x"));
    }

    @Test
    public void sentChannelIsClosedAndCapabilityAndStartAreLogged() {
        // A channel opened from the watch carries no offered data. After onOutputClosed, the stub
        // marks it closed.
        DataLayer.Channel sent = (DataLayer.Channel) Wearable.getChannelClient(service)
                .openChannel("phone-1", "/w_apps_screen_capture").getResult();
        service.onOutputClosed(sent, 0, 0);
        service.onCapabilityChanged(new CapabilityInfo() {
            @Override
            public String getName() {
                return "screen_capture_for_mobile";
            }

            @Override
            public Set<Node> getNodes() {
                return Set.of(phone);
            }
        });
        service.onStartCommand(new Intent("com.example.START"), 0, 7);
        // A sticky restart delivers no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 8));
        // Idling lets any work the two starts posted run before the log lines are counted. Two
        // starts give one job line and one null-action line.
        Host.idleLoopers();

        assertFalse(sent.isOpen());
        assertEquals(1, Host.logged("onCapabilityChanged : screen_capture_for_mobile"));
        assertEquals(1, Host.logged("onStartCommand: 7, action: com.example.START"));
        assertEquals(1, Host.logged("running onStartCommand job"));
        assertEquals(1, Host.logged("action is null !!"));
    }
}

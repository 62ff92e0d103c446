/*
 * Stand-in for Google Play services' Wearable Data Layer and the paired phone, for the tests and
 * the example under Robolectric. It is not the real service: given with
 * @Config(shadows = DataLayer.class), it shadows Wearable so that the app's calls reach small
 * subclasses of the real play-services-wearable clients, working on phones held here. The host
 * connects each phone with a folder of its own; messages and files sent to it land there, and it
 * offers files to the watch on channels it opens. A node that is not connected, or a phone told to
 * fail, answers with an ApiException as the service does. Members the app never calls throw
 * UnsupportedOperationException.
 */
package stubs;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableStatusCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Wearable.class)
public class DataLayer {
    private static final Map<String, Phone> PHONES = new ConcurrentHashMap<>();

    /** Connects a phone as node id; what the watch sends it lands in folder. */
    public static Phone connect(String id, File folder) {
        Phone phone = new Phone(id, folder);
        PHONES.put(id, phone);
        return phone;
    }

    @Resetter
    public static void reset() {
        PHONES.clear();
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new Messages(context);
    }

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return new Nodes(context);
    }

    @Implementation
    protected static ChannelClient getChannelClient(Context context) {
        return new Channels(context);
    }

    /** The connected phone with that node id, as the service would reach it. */
    private static Phone reach(String nodeId) throws ApiException {
        Phone phone = PHONES.get(nodeId);
        int status = phone == null ? WearableStatusCodes.TARGET_NODE_NOT_CONNECTED : phone.failure;
        if (status != WearableStatusCodes.SUCCESS) {
            throw new ApiException(new Status(status, WearableStatusCodes.getStatusCodeString(status)));
        }
        return phone;
    }

    /** A completed task, failed with what the work threw. */
    private static <T> Task<T> task(Callable<T> work) {
        try {
            // The work runs at once on the calling thread, and the returned task is already
            // complete. The real clients' tasks complete later, off the caller.
            return Tasks.forResult(work.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public static final class Phone implements Node {
        private final String id;
        public final File folder;
        /** The messages the watch sent, as text. */
        public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
        private int failure = WearableStatusCodes.SUCCESS;

        Phone(String id, File folder) {
            this.id = id;
            this.folder = folder;
        }

        /** From now on, what the watch sends this phone fails with statusCode. */
        public void failWith(int statusCode) {
            failure = statusCode;
        }

        /** Opens a channel to the watch on path and offers data on it. */
        public Channel offer(String path, byte[] data) {
            return new Channel(id, path, data);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return "phone " + id;
        }

        @Override
        public boolean isNearby() {
            // Always true here, whereas the real Node reports whether the watch is directly
            // connected to it.
            return true;
        }
    }

    public static final class Channel implements ChannelClient.Channel {
        private final String nodeId;
        private final String path;
        private final byte[] offered;
        private volatile boolean open = true;

        Channel(String nodeId, String path, byte[] offered) {
            this.nodeId = nodeId;
            this.path = path;
            this.offered = offered;
        }

        public boolean isOpen() {
            return open;
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Throws, unlike the real channel, which can be written to a Parcel.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Channel(" + nodeId + ", " + path + ")";
        }
    }

    static final class Nodes extends NodeClient {
        Nodes(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<List<Node>> getConnectedNodes() {
            return Tasks.forResult(new ArrayList<>(PHONES.values()));
        }

        @Override
        public Task<Node> getLocalNode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<String> getCompanionPackageForNode(String nodeId) {
            throw new UnsupportedOperationException();
        }
    }

    static final class Messages extends MessageClient {
        Messages(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            return task(() -> {
                List<String> messages = reach(nodeId).messages;
                // The path argument is ignored, and the result is the phone's message count. The
                // real call delivers to the path and returns a request id.
                messages.add(new String(data, Charset.defaultCharset()));
                return messages.size();
            });
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            throw new UnsupportedOperationException();
        }
    }

    static final class Channels extends ChannelClient {
        Channels(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<ChannelClient.Channel> openChannel(String nodeId, String path) {
            return task(() -> new DataLayer.Channel(reach(nodeId).getId(), path, null));
        }

        @Override
        public Task<Void> sendFile(ChannelClient.Channel channel, Uri uri) {
            return task(() -> {
                File file = new File(uri.getPath());
                // The copy is named after the watch file and put straight into the phone's folder.
                // The real call streams the file over the channel and leaves the receiving side to
                // store it.
                Files.copy(file.toPath(), new File(reach(channel.getNodeId()).folder, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                return null;
            });
        }

        @Override
        public Task<Void> receiveFile(ChannelClient.Channel channel, Uri uri, boolean append) {
            return task(() -> {
                reach(channel.getNodeId());
                try (OutputStream out = new FileOutputStream(uri.getPath(), append)) {
                    out.write(((DataLayer.Channel) channel).offered);
                }
                return null;
            });
        }

        /**
         * Only marks the stub channel closed, while the real close also tells the other node.
         */
        @Override
        public Task<Void> close(ChannelClient.Channel channel) {
            ((DataLayer.Channel) channel).open = false;
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> close(ChannelClient.Channel channel, int errorCode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> sendFile(ChannelClient.Channel channel, Uri uri, long offset, long length) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<InputStream> getInputStream(ChannelClient.Channel channel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<OutputStream> getOutputStream(ChannelClient.Channel channel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> registerChannelCallback(ChannelCallback callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> registerChannelCallback(ChannelClient.Channel channel, ChannelCallback callback) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> unregisterChannelCallback(ChannelClient.Channel channel, ChannelCallback callback) {
            throw new UnsupportedOperationException();
        }
    }
}

package com.samsung.android.watch.screencapture.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Wearable Data Layer helpers. Messages and channels all use SYNC_URI_PATH, so the peer must
 * listen on that same path.
 */
public class DataLayerUtil {

    public static final String SYNC_URI_PATH = "/w_apps_screen_capture";

    /**
     * get node list and send the message.
     *
     * @param context          activity or service which uses the util.
     * @param successListener  transmission success listener
     * @param failureListener  transmission failure listener
     * @param capabilityName   capability name, only logged
     * @param sendMessage      message
     */
    public static void sendMessage(String capabilityName, String sendMessage,
                                   Context context, OnSuccessListener<Integer> successListener, OnFailureListener failureListener) {
        Logger.d("capabilityName: " + capabilityName + ", sendMessage: " + sendMessage);

        // The message goes to every connected node, so the listeners fire once per node. With no
        // nodes, neither listener fires. A failure to list the nodes is passed on to
        // failureListener.
        getNodes(context, (nodesList) -> {
            for (int idx = 0; idx < nodesList.size(); idx++) {
                Logger.d("node name " + nodesList.get(idx).getDisplayName());
                // The text is encoded with the platform default charset, and the receiver must
                // decode it the same way.
                Wearable.getMessageClient(context)
                        .sendMessage(nodesList.get(idx).getId(), DataLayerUtil.SYNC_URI_PATH,
                                sendMessage.getBytes(Charset.defaultCharset()))
                        .addOnSuccessListener(successListener)
                        .addOnFailureListener(failureListener);
            }
        }, (e) -> {
            Logger.e("failure getNodes error : " + e.getMessage());
            failureListener.onFailure(e);
        });
    }

    /**
     * receive file by existed channel
     *
     * @param channel  channel which is used to receive the file
     * @param context  activity or service which uses the util.
     * @param targetUri      uri which file will be stored
     * @param listener notified when receiving completes
     */
    public static void receiveFileByChannel(ChannelClient.Channel channel, Context context,
            Uri targetUri, OnCompleteListener<Void> listener) {
        ChannelClient channelClient = Wearable.getChannelClient(context);
        // The false argument makes the received data replace the contents at targetUri rather than
        // append to them.
        channelClient.receiveFile(channel, targetUri, false)
                .addOnCompleteListener(listener);
    }
    /**
     * sendFile
     *
     * @param context         activity or service which uses the util.
     * @param sendFilePath    file path which sends to another device
     * @param successListener The listener may be waiting for a send-file event.
     * @param failureListener will receive notification of a send-file failure.
     */
    public static void sendFile(Context context,
                                File sendFilePath,
                                OnSuccessListener successListener,
                                OnFailureListener failureListener) {
        Logger.d("sendFile : " + sendFilePath.getAbsolutePath());

        // One channel is opened per connected node, so the file is sent to each node and the
        // listeners may fire more than once.
        openChannel(context, sendFilePath.getName(), (channel) -> {
            Logger.d("channel opened successfully : " + channel);
            Uri fileUri = Uri.fromFile(sendFilePath);
            Logger.d("URI " + fileUri.toString());
            sendFile(context, channel, fileUri, successListener, failureListener);
        }, failureListener);
    }

    /**
     * open a channel to each connected node
     *
     * @param context         activity or service which uses the util.
     * @param fileName        file name to send
     * @param successListener The listener may be waiting for channel open.
     * @param failureListener will receive notification when failure is occurred.
     */
    private static void openChannel(Context context,
                                    String fileName,
                                    OnSuccessListener<ChannelClient.Channel> successListener,
                                    OnFailureListener failureListener) {

        Logger.d("openChannel fileName " + fileName);

        getNodes(context, (nodeList) -> {
            // With no connected nodes, this returns without calling either listener, so the caller
            // gets no callback.
            if (nodeList.size() <= 0) {
                Logger.e("getNodes no nodes !!");
                return;
            }

            for (int idx = 0; idx < nodeList.size(); idx++) {
                Logger.d("getNodes node : " + nodeList.get(idx).getDisplayName() +
                        ", id : " + nodeList.get(idx).getId());

                Task<ChannelClient.Channel> clientTask = Wearable.getChannelClient(context)
                        .openChannel(nodeList.get(idx).getId(), DataLayerUtil.SYNC_URI_PATH);
                clientTask.addOnSuccessListener(successListener);
                clientTask.addOnFailureListener(failureListener);
            }
        }, (e) -> {
            // As in sendMessage, a failure to list the nodes is passed on to failureListener.
            Logger.e("faile getNodes error : " + e.getMessage());
            failureListener.onFailure(e);
        });
    }

    /**
     * get nodes
     *
     * @param context         activity or service which uses the util.
     * @param successListener The listener may be waiting for connected nodes.
     * @param failureListener will receive notification when failure is occurred.
     */
    private static void getNodes(Context context,
                                 OnSuccessListener<List<Node>> successListener,
                                 OnFailureListener failureListener) {
        Logger.d("getNodes");
        // Only nodes connected at this moment are returned.
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(context).getConnectedNodes();
        nodeListTask.addOnSuccessListener(successListener);
        nodeListTask.addOnFailureListener(failureListener);
    }

    /**
     * send file using channel
     *
     * @param context         activity or service which uses the util.
     * @param channel         channel which is used to send the file.
     * @param fileUri         file to send
     * @param successListener The listener may be waiting for a send-file event.
     * @param failureListener will receive notification of a send-file failure.
     */
    private static void sendFile(Context context,
                                 ChannelClient.Channel channel,
                                 Uri fileUri,
                                 OnSuccessListener successListener,
                                 OnFailureListener failureListener) {
        Logger.d("sendFile");
        Task<Void> sendFileTask = Wearable.getChannelClient(context)
                .sendFile(channel, fileUri);
        // The raw successListener receives the Void result of the send task.
        sendFileTask.addOnSuccessListener(successListener);
        sendFileTask.addOnFailureListener(failureListener);
    }

}

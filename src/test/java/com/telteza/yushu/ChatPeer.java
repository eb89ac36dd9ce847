/*
 * Drives the other side of a chat test. A ChatPeer logs in over HTTP for a token, opens its own
 * Netty connection to the chat server, and handshakes before the constructor returns. Every
 * inbound Msg is appended to a concurrent queue that next scans without removing, so one message
 * can match many calls. The static helpers act on a chat Activity: say and pickPicture produce
 * outgoing messages, while shown, bubble and lastPicture read what its RecyclerView displays, the
 * waiting ones polling through AppTestBase.waitFor. close must run, as try-with-resources does, to
 * release the channel and its event-loop thread.
 */
package com.telteza.yushu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telteza.yushu.config.AppConfig;
import com.telteza.yushu.net.URL;
import com.telteza.yushu.protobuf.MessageProtobuf;
import com.telteza.yushu.util.MD5Utils;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

/** The other party of a chat test (its own connection to the chat server, framed as the app frames it), and the chat screens' user actions. */
public class ChatPeer implements AutoCloseable {
    /** A real 1x1 PNG: its bytes include negative ones, and it ends with the CRC of IEND. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Used as senderId on every message this peer sends; tests also use it to address this peer or
     * to match its messages.
     */
    public final String linoNo;
    /**
     * Written on the Netty event-loop thread and read on the test thread, hence a concurrent
     * queue; entries stay for the peer's whole life.
     */
    private final Queue<MessageProtobuf.Msg> received = new ConcurrentLinkedQueue<>();
    /**
     * A single event-loop thread serves the one connection; it is shut down in close.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel channel;

    /** Logs in by password for the token and handshakes (1001) with it. */
    public ChatPeer(String linoNo, String password) {
        this.linoNo = linoNo;
        // The password is hashed with MD5Utils.parseStrToMd5L32 before posting, and the token is
        // read from data.token of the JSON reply.
        String token = AppTestBase.post(URL.LOGIN_PWD, "linoNo", linoNo, "password", MD5Utils.parseStrToMd5L32(password))
                .getJSONObject("data").getString("token");
        // syncUninterruptibly blocks until the connection is up, so send works at once; a failed
        // connect throws out of the constructor.
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                // Outbound, ProtobufEncoder serializes and LengthFieldPrepender adds a 3-byte
                // length. Inbound, the frame decoder reads that length at offset 0, strips the 3
                // bytes and rejects frames over 16 MiB before ProtobufDecoder parses a Msg. A
                // 3-byte field caps a frame at 16,777,215 bytes.
                ch.pipeline().addLast(new LengthFieldPrepender(3), new LengthFieldBasedFrameDecoder(16 * 1024 * 1024, 0, 3, 0, 3),
                        new ProtobufEncoder(), new ProtobufDecoder(MessageProtobuf.Msg.getDefaultInstance()),
                        new SimpleChannelInboundHandler<MessageProtobuf.Msg>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, MessageProtobuf.Msg msg) {
                                // Only queues the message; the test thread finds it through next.
                                received.add(msg);
                            }
                        });
            }
        }).connect(AppConfig.SERVER_HOST, AppConfig.NETTY_PORT).syncUninterruptibly().channel();
        // The handshake is type 1001 with an empty receiver and body, and the token in extend as
        // {"token":...}.
        send(1001, 0, "", "", new JSONObject().fluentPut("token", token).toString());
        // Any statusReport other than 1 in the 1001 reply fails the test right here.
        assertEquals(1, next("the handshake reply", m -> m.getHead().getMsgType() == 1001).getHead().getStatusReport());
    }

    /**
     * Each Msg gets a fresh random UUID and the current time, with this peer's linoNo as sender. A
     * null extend becomes "" because protobuf setters reject null. The write is awaited, so the
     * message is flushed by the time send returns.
     */
    public void send(int type, int contentType, String to, String body, String extend) {
        channel.writeAndFlush(MessageProtobuf.Msg.newBuilder().setBody(body).setHead(MessageProtobuf.Head.newBuilder()
                .setMsgId(UUID.randomUUID().toString()).setMsgType(type).setMsgContentType(contentType).setSenderId(linoNo)
                .setReceiverId(to).setTimestamp(System.currentTimeMillis()).setExtend(extend == null ? "" : extend)).build())
                .syncUninterruptibly();
    }

    /** The first message received that matches, waited for while the app's main looper runs. */
    public MessageProtobuf.Msg next(String what, Predicate<MessageProtobuf.Msg> match) {
        // Each poll scans the whole queue and gives null while nothing matches; a match is left in
        // the queue.
        return AppTestBase.waitFor(what, () -> received.stream().filter(match).findFirst().orElse(null));
    }

    /** extend of an image message as the app writes it: {"image":"b0,b1,...,"}. */
    public static String imageExtend(byte[] bytes) {
        // Each byte is written as its signed decimal value plus a comma, so {1, -2} becomes
        // "1,-2," with a trailing comma.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b).append(',');
        }
        return new JSONObject().fluentPut("image", sb.toString()).toString();
    }

    public static byte[] imageBytes(String extend) {
        // split drops the trailing empty string after the last comma, so "1,-2," gives two parts.
        // An empty image string gives one empty part, which parseByte rejects.
        String[] parts = JSON.parseObject(extend).getString("image").split(",");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // parseByte takes the signed range -128..127 that imageExtend writes, so the round
            // trip restores the exact bytes.
            bytes[i] = Byte.parseByte(parts[i]);
        }
        return bytes;
    }

    /** Types the text into a chat screen and sends it with the keyboard's send action. */
    public static void say(Activity chat, String text) {
        EditText input = chat.findViewById(R.id.input_text);
        input.setText(text);
        // Calls whatever OnEditorActionListener the screen set, just as the keyboard's send key
        // would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** Picks PNG in a chat screen's picture picker (Matisse), the storage permission granted. */
    public static void pickPicture(Activity chat) throws IOException {
        // Written to the activity's cache dir so the path handed back in the picker result points
        // at real PNG bytes.
        File file = new File(chat.getCacheDir(), "picked.png");
        Files.write(file.toPath(), PNG);
        // The permission is granted before the clicks so any permission check behind the picker
        // button passes under Robolectric.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clicking input_add and then picture starts the picker for a result; Robolectric only
        // records that start, which is read back next.
        chat.findViewById(R.id.input_add).performClick();
        chat.findViewById(R.id.picture).performClick();
        // The recorded intent is passed back to receiveResult so Robolectric can match the result
        // to the request code the activity used.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers as Matisse would, with RESULT_OK and a one-path list under
        // EXTRA_RESULT_SELECTION_PATH. putStringArrayListExtra needs an ArrayList, hence the copy.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(file.getPath()))));
    }

    /** The bubble on screen in a chat activity that shows the text, or null. */
    public static View shown(Activity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.msg_recycler_view);
        // Only attached child rows are searched, so a bubble scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.msg_text);
            // Rows whose msg_text is not VISIBLE are skipped even when the text matches.
            // contentEquals compares characters, so a styled CharSequence still matches.
            if (shown.getVisibility() == View.VISIBLE && text.contentEquals(shown.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static View bubble(Activity chat, String text) {
        // Polls shown for text that can arrive over the network after this call.
        return AppTestBase.waitFor("the bubble " + text, () -> shown(chat, text));
    }

    /** The bytes that the picture of the last bubble on screen was decoded from, once it shows one. */
    public static byte[] lastPicture(Activity chat, boolean own) {
        RecyclerView list = chat.findViewById(R.id.msg_recycler_view);
        return AppTestBase.waitFor("a picture", () -> {
            // Only the last attached row is checked, so any message that lands after the picture
            // keeps this wait from succeeding.
            View row = list.getChildAt(list.getChildCount() - 1);
            ImageView image = row == null ? null : row.findViewById(R.id.msg_image);
            // Item view type 1 is required when own is true and 0 otherwise, so the picture must
            // sit on the expected side.
            boolean shown = image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                    && list.getChildViewHolder(row).getItemViewType() == (own ? 1 : 0);
            // getCreatedFromBytes is Robolectric's record of the bytes the shadow bitmap was
            // decoded from, which lets callers compare it with PNG.
            return shown ? shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromBytes() : null;
        });
    }

    @Override
    public void close() {
        // The channel close is awaited before the event loop is shut down; the graceful shutdown
        // itself is not awaited.
        channel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }
}

// Stand-in for the voice channel SDK's ChannelService (the SDK can't be had): it joins the room at the join
// info's ip:port on the voice room stand-in (stubs/server VoiceServer) with a token from the voice API
// (UserService.createToken), one JSON object a line over TCP. It carries events only, no audio: members
// joining and leaving, talking, silence, ranks and talk mode; mute is local. Listener callbacks come on the
// main thread. Nicknames come from the voice API through UserService.
package com.taldelor.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.set.Globals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChannelService {

    private static final String PLATFORM = "Android";
    private static final int TIMEOUT = 10000;

    private interface Event {
        void on(VoiChannelAPIListener listener);
    }

    /** a joined room */
    private static class Link {
        Socket socket;
        Writer writer;
    }

    private final List<VoiChannelAPIListener> mListeners = new CopyOnWriteArrayList<VoiChannelAPIListener>();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "voice-channel");
        t.setDaemon(true);
        return t;
    });
    private Handler mMainHandler;
    private Context mContext;
    private String mAppKey;
    private UserService mUserService;
    private volatile LoginInfo mLoginInfo = new LoginInfo();
    private ChannelJoinInfo mPendingJoin;
    private Link mLink;
    private boolean mMuted;

    private final DataCallback mCallback = new DataCallback() {
        @Override
        public void onError(int code, Object extra) {
            Globals.logDebug(ChannelService.this, "voice api error " + code + ": " + extra);
            if (code == CallbackCode.ErrorCode.ALSDKErrorMsgCreateToken) {
                mWorker.execute(() -> {
                    if (takePendingJoin() != null) {
                        joinFailed();
                    }
                });
            }
        }

        @Override
        public void onMessage(int code, final Object payload) {
            if (code == CallbackCode.MessageCode.ALSDKMsgCreateToken) {
                mWorker.execute(() -> connect((String) payload));
            } else if (code == CallbackCode.MessageCode.ALSDKMsgChannelGetMembersInfo) {
                @SuppressWarnings("unchecked")
                final Map<String, String> nicknames = (Map<String, String>) payload;
                post(l -> l.onGetUserNickname(nicknames));
            }
        }
    };

    public void init(Context context, String appKey) {
        mContext = context.getApplicationContext();
        mAppKey = appKey;
        if (mUserService == null) {
            mUserService = new UserService(new ChatSdk());
            mUserService.setCallback(mCallback);
        }
    }

    /** the voice API learns the user's nickname, which requestUserNickname reads back */
    public void setLoginInfo(LoginInfo loginInfo) {
        mLoginInfo = loginInfo;
        if (mUserService != null) {
            mUserService.modifyUserInfo(mAppKey, loginInfo.getUserId(), mContext.getPackageName(), PLATFORM,
                    loginInfo.getNickname());
        }
    }

    public void requestUserNickname(String[] userIds) {
        if (mUserService != null) {
            mUserService.getUserInfo(mAppKey, mLoginInfo.getUserId(), mContext.getPackageName(), PLATFORM,
                    Arrays.asList(userIds));
        }
    }

    /** leaves the channel; the service stays ready for another join */
    public void exit() {
        mWorker.execute(() -> {
            takePendingJoin();
            leave();
            synchronized (this) {
                mMuted = false;
            }
            post(l -> l.onExit(true));
        });
    }

    /** asks the voice API for a token, then joins the room at the info's address */
    public void joinChannel(final ChannelJoinInfo info) {
        mWorker.execute(() -> {
            leave();
            if (mUserService == null || info.ip == null || info.port <= 0) {
                joinFailed();
                return;
            }
            synchronized (this) {
                mPendingJoin = info;
            }
            mUserService.createToken(mAppKey, String.valueOf(info.roomId), mContext.getPackageName(), PLATFORM);
        });
    }

    public void notifyError(int code, final ErrorType type) {
        Globals.logDebug(this, "error " + code + ": " + type);
        post(l -> l.onError(type));
    }

    public void exitChannel() {
        mWorker.execute(() -> {
            takePendingJoin();
            leave();
            post(l -> l.onExitChannel(true));
        });
    }

    public void kickMember(String userId) {
        send(op("kick", "userid", userId));
    }

    public void startTalking() {
        send(op("talk", "on", true));
    }

    public void stopTalking() {
        send(op("talk", "on", false));
    }

    public void unsilence(String userId) {
        send(op("silence", "userid", userId, "on", false));
    }

    public void silence(String userId) {
        send(op("silence", "userid", userId, "on", true));
    }

    /** stops playing the others' voices */
    public void mute() {
        setMuted(true);
    }

    public void restore() {
        setMuted(false);
    }

    public void elevate(String userId) {
        send(op("type", "userid", userId, "type", MemberType.Elevated.name()));
    }

    public void demote(String userId) {
        send(op("type", "userid", userId, "type", MemberType.Normal.name()));
    }

    public void setChannelTalkMode(TalkMode mode) {
        send(op("mode", "mode", mode.name()));
    }

    public void addListener(VoiChannelAPIListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public boolean removeListener(VoiChannelAPIListener listener) {
        return mListeners.remove(listener);
    }

    public boolean removeAllListeners() {
        boolean had = !mListeners.isEmpty();
        mListeners.clear();
        return had;
    }

    private void setMuted(final boolean muted) {
        synchronized (this) {
            if (mMuted == muted) {
                return;
            }
            mMuted = muted;
        }
        post(l -> l.onMuteStateChanged(muted));
    }

    private synchronized ChannelJoinInfo takePendingJoin() {
        ChannelJoinInfo info = mPendingJoin;
        mPendingJoin = null;
        return info;
    }

    private void joinFailed() {
        post(l -> l.onJoinChannel(false));
        post(l -> l.onError(ErrorType.ErrorUnknown));
    }

    // on the worker thread
    private void connect(String tokenJson) {
        ChannelJoinInfo info = takePendingJoin();
        if (info == null) {
            return;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(info.ip, info.port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            LoginInfo login = mLoginInfo;
            JSONObject join = op("join", "serverId", info.serverId, "roomId", info.roomId,
                    "token", new JSONObject(tokenJson).getString("token"), "userid", login.getUserId(),
                    "nickname", login.getNickname(), "password", info.password == null ? "" : info.password);
            writer.write(join + "\n");
            writer.flush();
            String line = reader.readLine();
            JSONObject answer = line == null ? null : new JSONObject(line);
            if (answer == null || !"joined".equals(answer.getString("op"))) {
                socket.close();
                joinFailed();
                return;
            }
            socket.setSoTimeout(0);
            final Link link = new Link();
            link.socket = socket;
            link.writer = writer;
            synchronized (this) {
                mLink = link;
            }
            post(l -> l.onJoinChannel(true));
            JSONArray members = answer.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                final String member = members.getString(i);
                post(l -> l.onGetChannelMember(member));
            }
            JSONArray talking = answer.getJSONArray("talking");
            for (int i = 0; i < talking.length(); i++) {
                final String talker = talking.getString(i);
                post(l -> l.onStartTalking(talker));
            }
            Thread receiver = new Thread(() -> receive(link, reader), "voice-channel-receive");
            receiver.setDaemon(true);
            receiver.start();
        } catch (Exception e) {
            Globals.logDebug(this, "join failed: " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            joinFailed();
        }
    }

    private void receive(Link link, BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject event = new JSONObject(line);
                String op = event.getString("op");
                final String userId = event.optString("userid");
                if ("member".equals(op)) {
                    post(l -> l.onGetChannelMember(userId));
                } else if ("removed".equals(op)) {
                    post(l -> l.onRemoveChannelMember(userId));
                } else if ("start".equals(op)) {
                    post(l -> l.onStartTalking(userId));
                } else if ("stop".equals(op)) {
                    post(l -> l.onStopTalking(userId));
                } else if ("silenced".equals(op)) {
                    final boolean on = event.getBoolean("on");
                    post(l -> l.onSilencedStateChanged(on, userId));
                } else if ("types".equals(op)) {
                    final Map<String, MemberType> types = new HashMap<String, MemberType>();
                    JSONObject map = event.getJSONObject("types");
                    for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                        String id = it.next();
                        types.put(id, MemberType.valueOf(map.getString(id)));
                    }
                    post(l -> l.notifyChannelMemberTypes(types));
                } else if ("mode".equals(op)) {
                    final TalkMode mode = TalkMode.valueOf(event.getString("mode"));
                    post(l -> l.notifyChannelTalkMode(mode));
                } else if ("kicked".equals(op)) {
                    if (clearLink(link)) {
                        post(l -> l.onExitChannel(true));
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // the link went away
        }
        // dropped by the server, not by us
        if (clearLink(link)) {
            post(l -> l.onError(ErrorType.ErrorUnknown));
        }
    }

    private boolean clearLink(Link link) {
        synchronized (this) {
            if (mLink != link) {
                return false;
            }
            mLink = null;
        }
        try {
            link.socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        return true;
    }

    // on the worker thread
    private void leave() {
        Link link;
        synchronized (this) {
            link = mLink;
            mLink = null;
        }
        if (link == null) {
            return;
        }
        try {
            link.writer.write(op("leave") + "\n");
            link.writer.flush();
        } catch (IOException ignored) {
            // gone already
        }
        try {
            link.socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void send(final JSONObject message) {
        mWorker.execute(() -> {
            Link link;
            synchronized (this) {
                link = mLink;
            }
            if (link == null) {
                return;
            }
            try {
                link.writer.write(message + "\n");
                link.writer.flush();
            } catch (IOException e) {
                clearLink(link);
                post(l -> l.onError(ErrorType.ErrorUnknown));
            }
        });
    }

    /** {op:name, key:value, ...} */
    private static JSONObject op(String name, Object... keyValues) {
        try {
            JSONObject message = new JSONObject().put("op", name);
            for (int i = 0; i < keyValues.length; i += 2) {
                message.put((String) keyValues[i], keyValues[i + 1]);
            }
            return message;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void post(final Event event) {
        synchronized (this) {
            if (mMainHandler == null) {
                mMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mMainHandler.post(() -> {
            for (VoiChannelAPIListener listener : mListeners) {
                event.on(listener);
            }
        });
    }
}

// Stand-in for the native p2p streaming engine (not available). The engine served a channel as an
// http stream on the box (port 9906); here that URL goes through AppConfig.local, so with the
// ktv.server setting the server stand-in serves /p2p/<channel>.
package com.forcetech.android;

import app.playback.AppConfig;

import com.lanvelor.model.ForceTVChannelInfo;

/**
 * One engine per process: init starts it, buildPlayUrl opens a channel, stop closes it. The
 * stand-in moves no data itself (the player reads the stream directly), so the channel's download
 * rate stays at the value it was opened with.
 */
public class ForceTV {

    private static final String ENGINE_URL = "http://127.0.0.1:9906/p2p/";

    private static boolean started;
    private static String openChannel;
    private static ForceTVChannelInfo openChannelInfo;

    public void init() {
        synchronized (ForceTV.class) {
            started = true;
        }
    }

    /** Closes the open channel. */
    public static void stop() {
        synchronized (ForceTV.class) {
            openChannel = null;
            openChannelInfo = null;
        }
    }

    /** Opens channel (from p2p://server/channel) and answers the http URL the player reads it from. */
    public String buildPlayUrl(String server, String channel) {
        synchronized (ForceTV.class) {
            if (!started) {
                init();
            }
            openChannel = channel;
            openChannelInfo = new ForceTVChannelInfo();
            openChannelInfo.setDownload_flowkbps("0");
        }
        return AppConfig.local(ENGINE_URL + channel);
    }

    /** State of the open channel, or null when channel is not the one open. */
    public ForceTVChannelInfo getChannelInfo(String channel) {
        synchronized (ForceTV.class) {
            if (channel == null || !channel.equals(openChannel)) {
                return null;
            }
            return openChannelInfo;
        }
    }
}

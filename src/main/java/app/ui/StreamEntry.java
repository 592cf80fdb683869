package app.ui;

/**
 * One saved live-push target (RTMP or SRT) as stored in the "live_push_list" JSON: title, the
 * built push url, its server and stream key, and the SRT options. The defaults are the values
 * LivePushListActivity.parseStreams uses for a missing field (-1 = unset). info is extra text the
 * list filter also searches.
 */
public final class StreamEntry {
    public String title = "";
    public String url = "";
    public String server = "";
    public String streamKey = "";
    public String srtMode = "";
    public long srtLatency = -1L;
    public int srtLossMaxTtl = 0;
    public long srtMaxBw = -1L;
    public int srtOverheadBw = -1;
    public int srtPbkeyLen = -1;
    public String srtPassphrase = "";
    public String info = "";
}

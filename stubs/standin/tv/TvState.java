/* Stand-in for the TV: the little state it keeps and answers from. */
package standin.tv;

public class TvState {
    public volatile String name = "Living room TV";
    public volatile int volume = 5;
    /** What the mDNS TXT record and the SDP service list tell about the TV (MdnsExtraData). */
    public volatile int platformId = 600;
    public volatile String mac = "02:00:00:00:06:00";
    public volatile String rid = "1";
    /** Its Milink protocol version (TXT "protver"); from 16777496 (0x01000118) it is renamed over its HTTP API (TvDeviceName). */
    public volatile String protver = "16777496";
    /** Installed apps (data/installed_apps.json). */
    public final TvApps apps = new TvApps();
    /** Social RPC: the version getVersion answers, the account's VIP flag, the last intent sent. */
    public volatile int rpcVersion = 40;
    public volatile boolean vip = true;
    public volatile String lastIntent;
    /** The TV's signed-in account (TvAccount), null when signed out. */
    public volatile String account;
    /** The downloader (TvXunlei): its activation code, whether a disk is plugged in; the web address "play" got. */
    public volatile String xunleiCode = "TVXL0600";
    public volatile boolean xunleiDisk = true;
    public volatile String playUrl;
    /** Social RPC fault for tests: null, "silent" (never answers) or "garbled" (a broken reply). */
    public volatile String rpcFault;
    /** RC link: each command the RC, ADB and Wake-on-LAN links got, one line each. */
    public final java.util.List<String> rcLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** RC link: the text in the TV's search box, the title it plays. */
    public volatile String imeText = "";
    public volatile String playing;
    /** RC link fault for tests: null, "version" (refuses the version) or "drop" (closes the link). */
    public volatile String rcFault;
    /** UDT (TvUdtMethods): the top activity, what plays (mediaId -1: nothing), the Bluetooth MAC, long HOME presses. */
    public volatile String topPackage = "com.xiaomi.tv.desktop";
    /** The cleaner: its score (below 80 the phone suggests cleaning), and what it can free. */
    public volatile int cleanScore = 62;
    /** set when the phone asked the TV to upgrade its system (TvUpgrade) */
    public volatile boolean upgradeRequested;
    public volatile int cleanCount = 12;
    public volatile int cleanSize = 157286400;
    public volatile String topClass = "com.xiaomi.tv.desktop.HomeActivity";
    public volatile long playingMediaId = -1;
    public volatile int playingCi = 1;
    public volatile String playingName = "";
    public volatile String bluetoothMac = "02:00:00:00:0b:70";
    public volatile int longPressHomeCount;
    /** Airkan link (TvAirkanLink): what plays and how, what the file server gave, each command. */
    public volatile String airkanUrl;
    public volatile String airkanTitle;
    public volatile int airkanPosition;
    public volatile int airkanDuration;
    public volatile boolean airkanPlaying;
    public volatile boolean airkanPaused;
    public volatile byte airkanResolution = 4;
    public volatile byte airkanSource;
    public volatile String airkanFetched;
    public final java.util.List<String> airkanLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final java.util.concurrent.atomic.AtomicInteger airkanSessions = new java.util.concurrent.atomic.AtomicInteger();
    /** The soft-AP credentials last published on Native/Operation/REQ (TvTopics). */
    public volatile String softAp;
    /** Voice (TvVoice): PCM bytes taken, and the markers (open, start, "N bytes", stop). */
    public volatile long voiceBytes;
    public final java.util.List<String> voiceLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Mouse and joystick input (TvInput): "mouse move dx,dy", "mouse click", "joystick x,y". */
    public final java.util.List<String> inputLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The photo port (TvPhotoPort): the pictures kept by handle, and the last one shown. */
    public final java.util.Map<Integer, TvPhotoPort.Picture> photos = new java.util.concurrent.ConcurrentHashMap<>();
    public volatile TvPhotoPort.Picture photoShown;
}

/*
 * Stand-in for the TV (a device that can't be had here): one program that listens on this
 * machine for what the app speaks to a TV, keeps a little state in TvState and prints one line
 * for each command it gets. Each link is its own class, started from start().
 * Run: mvn -q compile exec:java -Dexec.mainClass=standin.tv.TvStandIn -Dexec.classpathScope=compile
 */
package standin.tv;

import java.io.IOException;
import java.net.BindException;

public class TvStandIn {

    public static final TvState STATE = new TvState();
    private static boolean started;

    /** Starts every link of the TV; a port already taken is taken to be another copy of this stand-in. */
    public static synchronized void start() throws IOException {
        if (started) return;
        started = true;
        // Each link registers itself here: startLink(() -> new SomeServer(STATE).start());
        startLink(() -> new TvSocialRpc(STATE).start());
        startLink(() -> new TvHttpApi(STATE).start());
        startLink(() -> TvCleaner.register(STATE));
        startLink(() -> TvUpgrade.register(STATE));
        startLink(() -> TvVolumeCapture.register(STATE));
        startLink(() -> TvDeviceName.register(STATE));
        startLink(() -> TvAccount.register(STATE));
        startLink(() -> TvXunlei.register(STATE));
        startLink(() -> new TvMilinkUdt(STATE).start());
        startLink(() -> TvUdtMethods.register(STATE));
        startLink(() -> TvAppsUdt.register(STATE));
        startLink(() -> new TvMdns(STATE).start());
        startLink(() -> new TvRcLink(STATE).start());
        startLink(() -> new TvWakeOnLan(STATE).start());
        startLink(() -> new TvAdb(STATE).start());
        startLink(() -> new TvAirkanLink(STATE).start());
        startLink(() -> new TvPhotoPort(STATE).start());
    }

    interface Link {
        void start() throws IOException;
    }

    static void startLink(Link link) throws IOException {
        try {
            link.start();
        } catch (BindException e) {
            log("port in use, left to the copy already running: " + e.getMessage());
        }
    }

    /** One line for each command the TV gets, so a run can see what arrived. */
    public static void log(String line) {
        System.out.println("[TV] " + line);
    }

    public static void main(String[] args) throws Exception {
        start();
        log("TV stand-in \"" + STATE.name + "\" listening on 127.0.0.1");
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the TV: its photo port (TCP 6089, the port its photo offer names), where the phone's
 * photo library (stubs/native/photocli.c, the same framing, big-endian) sends pictures:
 * [handle:2][format:1][length:4][bytes] in, [handle:2][status:2] out (status 1: received).
 * Each picture is kept by its handle in TvState.photos until a clean or the close of the photo
 * session (TvAirkanLink). The first picture of a link is shown as it arrives, a later one when the
 * phone's show names it; TvState.photoShown is the last one shown. setOpen(false) closes the port,
 * so that the phone's link is refused, and setOpen(true) opens it again.
 */
package standin.tv;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TvPhotoPort {
    public static final int PORT = 6089;

    private static TvPhotoPort started;
    private final TvState state;
    private ServerSocket server;

    /** A picture as it came: its handle, format and bytes. */
    public static final class Picture {
        public final int handle;
        public final byte format;
        public final byte[] bytes;

        Picture(int handle, byte format, byte[] bytes) {
            this.handle = handle;
            this.format = format;
            this.bytes = bytes;
        }
    }

    public TvPhotoPort(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        started = this;
        setOpen(true);
    }

    public static synchronized void setOpen(boolean open) throws IOException {
        TvPhotoPort port = started;
        if (!open && port.server != null) {
            port.server.close();
            port.server = null;
            TvStandIn.log("photo: port closed");
        } else if (open && port.server == null) {
            ServerSocket s = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
            port.server = s;
            TvAirkanLink.daemon(() -> {
                while (!s.isClosed()) {
                    Socket c = s.accept();
                    TvAirkanLink.daemon(() -> port.link(c));
                }
            });
        }
    }

    /** The phone's show: the kept picture with this handle is shown; false when none is kept. */
    static boolean show(TvState state, int handle) {
        Picture p = state.photos.get(handle);
        if (p != null) {
            state.photoShown = p;
            TvStandIn.log("photo: shows " + handle);
        }
        return p != null;
    }

    private void link(Socket c) throws IOException {
        DataInputStream in = new DataInputStream(c.getInputStream());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
        boolean first = true;
        try (c) {
            while (true) {
                short handle = in.readShort();
                byte format = in.readByte();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                state.photos.put((int) handle, new Picture(handle, format, bytes));
                TvStandIn.log("photo: received " + handle + ", format " + format + ", " + bytes.length + " bytes");
                if (first) {
                    show(state, handle);
                    first = false;
                }
                out.writeShort(handle);
                out.writeShort(1);
                out.flush();
            }
        } catch (EOFException e) {
            TvStandIn.log("photo: link closed");
        }
    }
}

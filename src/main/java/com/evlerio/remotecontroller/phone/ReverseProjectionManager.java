/*
 * Runs a local TCP server that receives image frames and hands each decoded Bitmap to a
 * FrameListener. start() launches an accept thread. That thread binds a non-blocking server
 * channel to an ephemeral port, polls for connections every 100 ms and gives each accepted channel
 * to a ReceiveTask on a cached thread pool, with at most ten in the shared clients list.
 * startProjection() sends the port to the peer through the RemoteControlManager and sets the
 * projecting flag, which every receive loop needs in order to keep reading. stopProjection() and
 * stop() clear that flag, and stop() also clears serverRunning so the accept loop exits.
 */
package com.evlerio.remotecontroller.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReverseProjectionManager{
	private final static ProtocolInfo protocol = new ProtocolInfo(
			1,
			"Reverse Projection Protocol Version 1.0");
	
	/**
	 * Called on a receive pool thread for each frame; the Bitmap is null when BitmapFactory cannot
	 * decode the bytes.
	 */
	public static interface FrameListener {
		public void onFrame(Bitmap frame);
	}

	/**
	 * Cleared by stop(); the accept loop checks it only when no connection is pending, so it exits
	 * within about one 100 ms poll.
	 */
	private volatile AtomicBoolean serverRunning = new AtomicBoolean(false);
	/**
	 * Gates every receive loop: while false, each ReceiveTask stops reading, exits and closes its
	 * socket, so a connection accepted while this is false ends at once.
	 */
	private volatile AtomicBoolean projecting = new AtomicBoolean(false);
	/**
	 * Added to by the accept thread and removed by the receive threads; its size caps concurrent
	 * connections at ten.
	 */
	private List<SocketChannel> clients = new ArrayList<SocketChannel>();
	private ServerSocketChannel serverChannel = null;
	private ExecutorService executor = null;
	private Thread serverThread = null;
	/**
	 * The bound local port, 0 before the socket opens and -1 after a failed open; startProjection
	 * sends this value to the peer.
	 */
	private int port;
	private boolean serverReady = false;
	private FrameListener frameListener = null;
	private RemoteControlManager controller = null;

	public ReverseProjectionManager() {
		super();
	}

	public ReverseProjectionManager(FrameListener frameListener) {
		super();
		this.frameListener = frameListener;
	}

	public void setController(RemoteControlManager controller) {
		this.controller = controller;
	}

	public class ServerAcceptTask implements Runnable {
		/**
		 * Binds to port 0 so the system picks a free port, records it and sets serverReady; on
		 * failure it sets port to -1 and rethrows.
		 */
		private void openServerSocket() throws Exception {
			try {
				serverChannel = ServerSocketChannel.open();
				serverChannel.configureBlocking(false);
				serverChannel.socket().bind(new InetSocketAddress(0));
				port = serverChannel.socket().getLocalPort();
				serverReady = true;
				Log.i("RPServerMainThread", "RP Server start!");
				Log.i("RPServerMainThread", "RPServerPort is: " + port);
			} catch (Exception e) {
				port = -1;
				Log.i("RPServerMainThread", "RP Server start failed!");
				throw e;
			}
		}

		@Override
		public void run() {
			SocketChannel tmpClient;
			try {
				serverRunning.set(true);
				projecting.set(false);
				try {
					openServerSocket();
				} catch (Exception e) {
					Log.e("RPServerMainThread", "Start RP ServerSocketChannel failed!");
					e.printStackTrace();
				}
				executor = Executors.newCachedThreadPool();

				while (true) {
					// While ten clients are connected, waits in 100 ms steps; no accept is tried
					// until a ReceiveTask ends and removes itself.
					if (clients.size() >= 10) {
						Log.d("RPServerMainThread", clients.size() + " excceed size limit 10");
						Thread.sleep(100);
						continue;
					}
					try {
						// A non-blocking accept returns null when nothing is pending, and only
						// then is serverRunning checked.
						if ((tmpClient = serverChannel.accept()) != null) {
							Log.d("RPServerMainThread", "List size before add:" + clients.size());
							clients.add(tmpClient);
							Log.d("RPServerMainThread", "List size after  add:" + clients.size());
							executor.execute(new ReceiveTask(tmpClient));
							Log.d("RPServerMainThread",	"Connection from " + tmpClient.socket().getInetAddress());
						} else {
							// no connection has been established, check if
							// program is running
							if (!serverRunning.get()) {
								Log.d("RPServerMainThread", "RPServerThread prepare to exit");
								break;
							} else {
								Thread.sleep(100);
							}
						}
					} catch (ClosedChannelException e) {
						Log.e("RPServerMainThread", "Accept socket Error:" + e.toString());
						// A closed channel is seen after stop() closes it from another thread. The
						// loop then exits if stopped; otherwise it reopens the server on a new
						// ephemeral port, so the port already sent to the peer no longer matches.
						if (serverChannel != null) {
							Log.d("RPServerMainThread", "Try to close ServerSocketChannel.");
							try {
								serverChannel.close();
								Log.d("RPServerMainThread", "Close ServerSocketChannel success");
							} catch (IOException exp) {
								Log.d("RPServerMainThread", "Close ServerSocketChannel failed!");
							}
							if (!serverRunning.get()) {
								Log.d("RPServerMainThread", "RPServerThread prepare to exit");
								break;
							} else {
								try {
									openServerSocket();
								} catch (IOException exp) {
									Log.e("RPServerMainThread", "Error" + exp.toString());
									try {
										Thread.sleep(1000);
									} catch (Exception ep) {
										ep.printStackTrace();
									}
								}
							}
						}
					} catch (IOException e) {
						// Other accept errors back off one second before the next try.
						Log.e("RPServerMainThread", "Accept socket Error:" + e.toString());
						// wait for next connection;
						try {
							Thread.sleep(1000);
						} catch (Exception ep) {
							ep.printStackTrace();
						}
					} catch(NoSuchFieldError e) {
						Log.e("RPServerMainThread", "Accept socket Error:" + e.toString());
						// wait for next connection;
						try {
							Thread.sleep(1000);
						} catch (Exception ep) {
							ep.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				Log.e("RPServerMainThread", "RPServerThreadError:" + e.toString());
			} finally {
				// Runs on every exit path, including exceptions escaping the loop.
				if (serverChannel != null) {
					Log.d("RPServerMainThread", "Try to close server socket channel.");
					try {
						serverChannel.close();
					} catch (Exception e) {
						Log.e("RPServerMainThread", "Close socket server failed.");
					}
				}
			}
		}
	}

	/**
	 * Reads length-prefixed frames: a 4-byte length followed by that many image bytes, decoded
	 * into a Bitmap.
	 */
	public class ReceiveTask implements Runnable {
		private SocketChannel channel = null;
		private Socket socket = null;
		/**
		 * One 256 KiB buffer per connection, reused for header and payload; frames over its
		 * 262144-byte capacity are rejected.
		 */
		private ByteBuffer buffer = ByteBuffer.allocate(1024 * 256);

		public ReceiveTask(SocketChannel registChannel) {
			channel = registChannel;
			socket = channel.socket();
		}

		@Override
		public void run() {
			try {
				Log.d("RPServerRecvThread", "OOBInline:" + socket.getOOBInline());
				// An accepted channel is already connected, so this normally returns true at once.
				while (!channel.finishConnect()) {
					Log.d("RPServerRecvThread", "Waiting for connection finished.");
					Thread.sleep(1);
				}
				try {
					while (true) {
						buffer.clear();
						// Limiting to 4 makes the read stop exactly after the length prefix.
						buffer.limit(4);
						while (projecting.get() && channel.read(buffer) > 0);
						// The read loop above ends when the buffer is full (read returns 0), at
						// end of stream (-1), or when projecting is cleared; only the last case is
						// tested here.
						if (!projecting.get()) {
							Log.i("RPServerRecvThread", "RPServerRecvThread exit!");
							break;
						}
						buffer.flip();
						// Big-endian by ByteBuffer's default, e.g. bytes 00 00 10 00 give 4096; if
						// the stream ended early, getInt throws BufferUnderflowException and the
						// generic catch ends the task.
						int dataLen = buffer.getInt();
						Log.i("RPServerRecvThread", "Image data length = " + dataLen + " bytes.");
						// A negative or oversized length ends this connection.
						if (dataLen < 0 || dataLen > buffer.capacity()) {
							Log.e("RPServerRecvThread", "Invalid image data length: " + dataLen);
							break;
						}
						buffer.clear();
						// The payload overwrites the buffer from position 0; with a length of 4096
						// the loop reads until 4096 bytes are in.
						buffer.limit(dataLen);
						while (projecting.get() && channel.read(buffer) > 0);
						if (!projecting.get()) {
							Log.i("RPServerRecvThread", "RPServerRecvThread exit!");
							break;
						}
						buffer.flip();
						
						if (projecting.get() && frameListener != null) {
							// Decoding runs on this pool thread, and the frame is dropped
							// undecoded if projecting was cleared meanwhile.
							Bitmap bmp = BitmapFactory.decodeByteArray(buffer.array(), buffer.arrayOffset(), dataLen);
							frameListener.onFrame(bmp);
						}
					}
				} catch (SocketException se) {
					// The EPIPE text only chooses between an info and an error log; both end the
					// task.
					if (se.toString().contains("EPIPE")) {
						Log.i("RPServerRecvThread", "Socket closed");
					} else {
						Log.e("RPServerRecvThread", "Socket error:" + se.toString());
					}
				} catch (Exception e) {
					Log.e("RPServerRecvThread", "RPRecvThreadError: " + e.toString());
				}
			} catch (Exception e) {
				Log.e("RPServerRecvThread", "RPRecvThreadError: " + e.toString());
			} finally {
				// Always removes the channel, which frees a slot under the accept loop's
				// ten-client cap, then closes the socket.
				Log.d("RPServerRecvThread", "List size before remove:" + clients.size());
				clients.remove(channel);
				Log.d("RPServerRecvThread", "List size after  remove:" + clients.size());
				if (socket != null) {
					Log.d("RPServerRecvThread", "Try to close recvSocketChannel.");
					try {
						socket.close();
					} catch (Exception e) {
						Log.e("RPServerRecvThread", "Close socket error" + e.toString());
					}
				} else {
					Log.d("RPServerRecvThread", "Socket channel is not valid.");
				}
				Log.d("RPServerRecvThread",	"RPServerRecvThread's SocketService done!");
			}
		}
	}

	/**
	 * Only one accept thread at a time; a second call just logs until stop() resets serverThread.
	 */
	public void start() {
		if(serverThread == null) {
			serverThread = new Thread(new ServerAcceptTask());
			serverThread.start();
			Log.i("ReverseProjectionManager","Reverse projection server start!");
		} else {
			Log.i("ReverseProjectionManager","Reverse projection server already start!");
		}
	}

	/**
	 * Clears both flags and closes the server channel so the accept loop exits; shutdown() does
	 * not interrupt receive threads blocked in read, which exit once a read returns and they see
	 * projecting cleared.
	 */
	public void stop() {
		if(serverThread != null) {
			serverRunning.set(false);
			projecting.set(false);
			executor.shutdown();
			try {
				serverChannel.close();
			} catch (IOException e) {
				Log.e("ReverseProjectionManager","Close ServerSocketChannel failed!");
				e.printStackTrace();
			}
			serverReady = false;
			serverChannel = null;
			serverThread = null;
			Log.i("ReverseProjectionManager","Reverse projection server closed!");
		} else {
			Log.i("ReverseProjectionManager","Reverse projection server already closed!");
		}
	}

	/**
	 * Sends the current port to the peer, then sets projecting so receive tasks keep reading.
	 */
	public void startProjection() {
		Log.i("ReverseProjectionManager","Send command to start reverse projection");
		if(controller != null) {
			controller.sendProjectionControl(port);
			enableProjecting();
		} else {
			Log.e("ReverseProjectionManager","Start reverse projection failed!");
		}
	}

	/**
	 * Clearing projecting ends every receive task after its current read and closes those
	 * connections; the accept server keeps running.
	 */
	public void stopProjection() {
		Log.i("ReverseProjectionManager","Send command to close reverse projection");
		if(controller != null) {
			controller.sendProjectionStop();
			disableProjecting();
		} else {
			Log.e("ReverseProjectionManager","Close reverse projection failed!");
		}
	}

	private void enableProjecting() {
		projecting.set(true);
	}

	private void disableProjecting() {
		projecting.set(false);
	}

    @Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * True from a successful bind until stop(); port is meaningful only while this is true.
	 */
	public boolean isServerReady() {
		return serverReady;
	}
}

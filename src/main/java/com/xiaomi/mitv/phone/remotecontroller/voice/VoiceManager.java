/*
 * Streams microphone audio to a remote host through TransmitManager. init builds a transmitter on
 * a private handler thread aimed at the given IPv4 address. startSpeech starts a thread that
 * records 16 kHz mono 16-bit PCM and sends each chunk between start and stop control messages, and
 * stopSpeech ends that loop. release stops the transmitter and the handler thread, and a later
 * init rebuilds both. The handler thread, the send thread and the listener callbacks share the
 * transmitter and target fields.
 */
package com.xiaomi.mitv.phone.remotecontroller.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.xiaomi.milink.udt.api.TransmitManager;
import com.xiaomi.milink.udt.api.UdtConnection;

import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceManager {

	private static final String TAG = "VoiceManager";
	private Context context;
	private Handler handler;
	private HandlerThread handlerThread;
	private TransmitManager transmitter;
	/**
	 * Set by onTransmitManagerReady; init connects only if it is already true.
	 */
	private volatile AtomicBoolean transmitReady = new AtomicBoolean(false);
	private volatile AtomicBoolean connected = new AtomicBoolean(false);
	private UdtConnection target;
	private AudioSendThread sendThread;
	
	private TransmitManager.TransmitListener callback = new TransmitManager.TransmitListener() {
		
		@Override
		public void onRecvDone(UdtConnection arg0) {
			Log.i(TAG, "Function onRecvDone() called");
			
		}
		
		@Override
		public void onRecvDataByUDP(UdtConnection arg0, byte[] arg1, int arg2) {
			Log.i(TAG, "Function onRecvDataByUDP() called");
			
		}
		
		@Override
		public void onRecvDataByTCP(UdtConnection arg0, byte[] arg1, int arg2) {
			Log.i(TAG, "Function onRecvDataByTCP() called");
			
		}
		
		@Override
		public void onRecvCtrlByTCP(UdtConnection arg0, byte[] arg1, int arg2) {
			Log.i(TAG, "Function onRecvCtrlByTCP() called");
			
		}
		
		@Override
		public void onConnectionRemoved(UdtConnection arg0, boolean arg1) {
			Log.i(TAG, "Function onConnectionRemoved() called");
			
		}
		
		// Sends a four-byte control message to target once a connection is created.
		@Override
		public void onConnectionCreated(UdtConnection arg0, boolean arg1) {
			Log.i(TAG, "Function onConnectionCreated() called");
			byte[] controlData = new byte[]{0x11, 0x22, 0x33, (byte) 0x00};
			if(transmitter != null){
				transmitter.sendData(target, controlData);
			}
		}
		
		@Override
		public void onSendDone(UdtConnection arg0) {
			Log.i(TAG, "Function onSendDone() called");
			
		}
		
		@Override
		public void onTransmitManagerReady() {
			Log.i(TAG, "Function onTransmitManagerReady() called");
			transmitReady.set(true);
		}
	};

	/**
	 * True for 206, for 208 through 299 and for anything above 601; 207 and 300 through 601 count
	 * as no error.
	 */
	public static boolean isErrorCode(int errorCode){
	  	return errorCode > 601 || (errorCode > 207 && errorCode < 300) || (errorCode == 206 );
	}
	
	public VoiceManager(Context context) {

	}

	public void init(final Context context, final String ip) {
		Log.e(TAG, "init " + ip);
		this.context = context;
		// Made once and reused by later init calls until release clears it.
		if (handlerThread == null) {
			handlerThread = new HandlerThread(TAG);
			handlerThread.start();

			handler = new Handler(handlerThread.getLooper());
		}
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Re-running init stops the previous transmitter and clears both flags before
				// making a new one.
				if(transmitter != null){
					transmitter.stop();
					transmitReady.set(false);
					connected.set(false);
				}
				target = new UdtConnection((int)ipToLong(ip), 6093, 2050);
				transmitter = new TransmitManager(new UdtConnection(3335), VoiceManager.this.context, callback);
				transmitter.start();
				// The flag is read right after start; if the callback has not set it yet, this run
				// makes no connect call.
				if (transmitReady.get() && !connected.get()) {
					if(transmitter.connect(target, false)==0) connected.set(true);
				}
			}
		});
		Log.i(TAG, "done");
	}

	public void release() {
		Log.e(TAG, "release");
		if(transmitter != null){
			transmitter.stop();
			transmitter = null;
			transmitReady.set(false);
			connected.set(false);
		}
		if(handlerThread != null){
			handlerThread.quit();
			handlerThread = null;
			handler = null;
		}
	}
	
	public void startSpeech(){
		sendThread = new AudioSendThread();
		sendThread.start();
	}
	
	public void stopSpeech(){
		Log.i(TAG, "stopSpeech");
		sendThread.stopSending();
	}


	/**
	 * 将IP地址转成整型数值
	 * @return long
	 */
	public long ipToLong(String strIp) {
		long[] ip = new long[4];
		String[] ipSec = strIp.split("\\.");
		for (int k = 0; k < 4; k++) {
			ip[k] = Long.parseLong(ipSec[k]);
		}
		// Packs the four dotted sections into 32 bits, first section highest; a first section of
		// 200 gives a value above Integer.MAX_VALUE, which the int cast in init turns negative.
		// Fewer than four sections throws ArrayIndexOutOfBoundsException.
		return (ip[0] << 24) | (ip[1] << 16) | (ip[2] << 8) | ip[3];
	}

	class AudioSendThread extends Thread{

		/**
		 * Volatile so that a stopSending call on another thread is seen by the loop in run.
		 */
		private volatile boolean running = true;
		AudioRecorder recorder;
		
		public void stopSending(){
			running = false;
		}
		
		@Override
		public void run() {
			running = true;
			recorder = new AudioRecorder();
			recorder.start();
			
			byte[] stopControl = new byte[]{0x11, 0x22, 0x33, 0x22};
			byte[] startControl = new byte[]{0x11, 0x22, 0x33, 0x11};
			if(transmitter != null){
				transmitter.sendData(target, startControl);
			}
			while (running) {
				Log.v("AudioRecordSendThread", "reading...");
				int bufferReadResult = recorder.read();
				Log.v("AudioRecordSendThread", "read " + bufferReadResult + " bytes");

				// A negative result is an AudioRecord error code and ends the loop.
				if (bufferReadResult < 0) {
					Log.e("AudioRecordSendThread", "record failed!");
					break;
				}

				// The recorder buffer is reused by the next read, so each chunk is copied into a
				// fresh array of exactly the bytes read.
				byte[] dt = new byte[bufferReadResult];
				System.arraycopy(recorder.getBuffer(), 0, dt, 0,
						bufferReadResult);
				if(transmitter != null){
					transmitter.sendData(target, dt);
				}
			}
			
			// Once the loop ends, the recorder is released first and the stop message is sent
			// after it.
			recorder.stop();
			if(transmitter != null){
				transmitter.sendData(target, stopControl);
			}
			Log.d("AudioRecordSendThread", "stopped");
		}
		
	}
	
	class AudioRecorder {
		private AudioRecord recorder;
		private int bufferSize = 0;
		private byte[] buffer;

		private int audioSource = MediaRecorder.AudioSource.MIC;
		private int sampleRate = 16000;
		private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		void start() {
			bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channelConfig, audioFormat);
			// At least 16000 bytes; at 16 kHz mono 16-bit, which is 32000 bytes a second, that is
			// half a second of audio.
			bufferSize = 8 * 2000 <= bufferSize ? bufferSize : 8 * 2000;
			Log.d("AudioRecordThread", "buffer size=" + bufferSize);
			buffer = new byte[bufferSize];

			recorder = new AudioRecord(audioSource, sampleRate, channelConfig,
					audioFormat, bufferSize);
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.startRecording();
				Log.d("AudioRecordThread", "recorder start record state="
						+ recorder.getState());
			} else {
				// On failure the recorder stays null, so read returns 0 and stop does nothing.
				recorder.release();
				recorder = null;
				Log.e("AudioRecordThread", "Recorder init error!");
			}

		}

		void stop() {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		}

		int read() {
			if (recorder != null) {
				return recorder.read(buffer, 0, bufferSize);
			}
			return 0;
		}
		
		byte[] getBuffer(){
			return buffer;
		}
	}

}

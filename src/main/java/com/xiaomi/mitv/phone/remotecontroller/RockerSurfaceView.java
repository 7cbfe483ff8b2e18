/*
 * Draws an on-screen joystick on a SurfaceView and sends its position over a UDT connection as an
 * abs-xy control message. init supplies the activity, sender, handler and connection.
 * surfaceCreated loads the dimensions and bitmaps and starts a thread that redraws every 50 ms
 * until surfaceDestroyed clears running. onTouchEvent moves the knob and keeps it within
 * outerRadius of the center, and each time the position changes, sendAbsXY maps each axis to about
 * 1..255 and posts the send to the handler.
 */
package com.xiaomi.mitv.phone.remotecontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenrerex.assistant.tools.R;
import com.xiaomi.milink.udt.api.TransmitManager;
import com.xiaomi.milink.udt.api.UdtConnection;

public class RockerSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	private SurfaceHolder holder;
	private Thread drawThread;
	private boolean running;
	private Canvas canvas;
	private Paint paint;

	private UdtConnection udtClient;
	private TransmitManager udtSender;
	private Handler handler;

	/**
	 * These defaults hold only until surfaceCreated replaces them with dimension resources.
	 */
	private int centerX = 300;
	private int centerY = 300;
	private int outerRadius = 116;
	private float smallRadius = 203.5f;
	private float rockerX = centerX;
	private float rockerY = centerY;

	private float lastX = centerX;
	private float lastY = centerY;

	/**
	 * Radius of the drawn background disc; the knob itself is held to outerRadius.
	 */
	private int rocker2Radius = 300;

	/**
	 * Switched between DPAD_UP and DPAD_DOWN on each change of position.
	 */
	int toggle = KeyEvent.KEYCODE_DPAD_UP;
	final int keyCode = KeyEvent.KEYCODE_DPAD_UP;
	int absX = 0;
	int absY = 0;

	Bitmap pressedBitmap;
	Bitmap normalBitmap;
	Bitmap backgroundBitmap;

	Rect backgroundRect;
	Rect touchRect;
	
	/**
	 * Used only for vibration; while it is null, vibrateForKey just logs.
	 */
	protected MilinkActivity activity;

	public RockerSurfaceView(Context context) {
		super(context);

		Log.v("RockerSurfaceView", "Himi MySurfaceView 1");

		setKeepScreenOn(true);
		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public RockerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("RockerSurfaceView", "Himi MySurfaceView 2");

		setKeepScreenOn(true);
		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public RockerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Log.v("RockerSurfaceView", "Himi MySurfaceView 3");

		setKeepScreenOn(true);
		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);

	}

	/**
	 * sendAbsXY sends nothing until handler, udtSender and udtClient have all been set here.
	 */
	public void init(MilinkActivity activity, TransmitManager udtSender, Handler handler, UdtConnection udtClient) {
		Log.i("RockerSurfaceView", "init");
		this.handler = handler;
		this.udtSender = udtSender;
		this.udtClient = udtClient;
		this.activity = activity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		Log.i("RockerSurfaceView", "surfaceCreated");

		// The dimensions are read once the surface exists, and the knob and last position are
		// reset to the new center.
		centerX = getResources().getDimensionPixelSize(R.dimen.gamepad_joystick_circle_center_x);
		centerY = getResources().getDimensionPixelSize(R.dimen.gamepad_joystick_circle_center_y);
		rockerX = centerX;
		rockerY = centerY;
		lastX = centerX;
		lastY = centerY;
		rocker2Radius = getResources().getDimensionPixelSize(R.dimen.gamepad_joystick_rocker2_r);
		outerRadius = getResources().getDimensionPixelSize(R.dimen.gamepad_joystick_rocker_r);
        smallRadius = getResources().getDimension(R.dimen.gamepad_joystick_small_rocker_r);
		drawThread = new Thread(this);
		running = true;
		drawThread.start();
		pressedBitmap = BitmapFactory.decodeResource(getResources(), com.xiaomi.mitv.phone.tvassistant.R.drawable.btn_game_pressed);
		normalBitmap = BitmapFactory.decodeResource(getResources(), com.xiaomi.mitv.phone.tvassistant.R.drawable.btn_game_normal);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), com.xiaomi.mitv.phone.tvassistant.R.drawable.bg_game);
		Log.i("RockerSurfaceView", "mGameNormalBmp width:" + normalBitmap.getWidth() + " height:" + normalBitmap.getHeight());
		Log.i("RockerSurfaceView", "mGamePressedBmp width:" + pressedBitmap.getWidth() + " height:" + pressedBitmap.getHeight());

		backgroundRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		touchRect = new Rect(0, 0, rocker2Radius * 2, rocker2Radius * 2);
	}

	/**
	 * 计算从 (topX, topY) 指向 (secondX, secondY) 的角度（弧度制）
	 */
	public double computeAngle(float topX, float topY, float secondX,
			float secondY) {
		// cos is dx divided by the distance. acos gives 0..π, and the sign turns negative when the
		// second point lies above the first, so the result spans -π..π. Example: from (300,300) to
		// (300,500), dx is 0, so the angle is π/2.
		float cos_node = (secondX - topX)
				/ (float) Math.sqrt(Math.pow((secondX - topX), 2.0)
						+ Math.pow((topY - secondY), 2.0));
		float angle = (float) Math.acos(cos_node);
		if (secondY < topY) {
			angle = -angle;
		}
		return angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			// Vibrates on press and on release, never on moves.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
				vibrateForKey();
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				// Outside the orbit the knob is pinned to its edge in the direction of the touch;
				// inside, it follows the finger. Example: center (300,300), outerRadius 116, touch
				// at (300,500) is 200 away, so the knob goes to (300,416).
				if (Math.sqrt(Math.pow((centerX - (int) event.getX()), 2)
						+ Math.pow((centerY - (int) event.getY()), 2)) >= outerRadius) {
					double angle = computeAngle(centerX, centerY,
							event.getX(), event.getY());// 计算摇杆的角度
					moveRocker(centerX, centerY, outerRadius, angle);
				} else {
					rockerX = (int) event.getX();// 更新摇杆位置
					rockerY = (int) event.getY();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// 触屏抬起时，摇杆要回到初始位置
				rockerX = centerX;
				rockerY = centerY;
			}
			// Only a real move sends a message, so repeated MOVE events at one point send nothing.
			if (lastX != rockerX || lastY != rockerY) {
				lastX = rockerX;
				lastY = rockerY;
				if (toggle == KeyEvent.KEYCODE_DPAD_UP)
					toggle = KeyEvent.KEYCODE_DPAD_DOWN;
				else
					toggle = KeyEvent.KEYCODE_DPAD_UP;

				sendAbsXY();
			}
		}
		catch (Exception e) {
			Log.v("RockerSurfaceView", "Exception:", e);
		}
		// Returning true consumes the DOWN, so the view keeps getting the MOVE and UP of the
		// gesture.
		return true;
	}

	/**
	 * 摇杆移动
	 * 
	 * @param rocker0X
	 *            摇杆最初始位置x
	 * @param rocker0Y
	 *            摇杆最初始位置y
	 * @param rockerCircleRadius
	 *            摇杆能够移动的最大半径（轨道半径）
	 * @param angle
	 *            摇杆摆动的角度（弧度制）
	 */
	public void moveRocker(float rocker0X, float rocker0Y, float rockerCircleRadius, double angle) {
		rockerX = (float) (rockerCircleRadius * Math.cos(angle)) + rocker0X;
		rockerY = (float) (rockerCircleRadius * Math.sin(angle)) + rocker0Y;
	}

	public void drawFrame() {
		try {
			// Any exception while drawing is caught; the finally block posts the canvas only when
			// lockCanvas returned one.
			canvas = holder.lockCanvas();
			
			canvas.drawColor(0xffe2e3e4);

			paint.setColor(0xffe8eaed);
			canvas.drawCircle(centerX, centerY, rocker2Radius, paint);

			// The pressed bitmap is used only when both coordinates differ from the center. The
			// bitmap's top-left corner sits smallRadius up and to the left of the knob.
			if (rockerX != centerX && rockerY != centerY) {
				canvas.drawBitmap(pressedBitmap, rockerX - smallRadius, rockerY - smallRadius, paint);
			}
			else {
				canvas.drawBitmap(normalBitmap, rockerX - smallRadius, rockerY - smallRadius, paint);
			}
		} catch (Exception e) {
			// 绘制失败时只释放画布
		}
		finally {
			try {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			catch (Exception e) {
				Log.v("RockerSurfaceView", "Exception:", e);
			}
		}
	}

	@Override
	public void run() {
		// running is cleared by surfaceDestroyed, which ends the loop after the current frame and
		// sleep.
		while (running) {
			drawFrame();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Log.v("Himi", "surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		running = false;

		Log.v("Himi", "surfaceDestroyed");
	}
	
	public void vibrateForKey() {
	    if (activity != null && activity.getKeyEventManager() != null) {
	    	activity.getKeyEventManager().vibrate();
	    }
	    else {
			Log.i("RockerSurfaceView", "callVibratorforKey, failed for (RCKeyEventManager == null)");
	    }
	}

	private void sendAbsXY() {
		Log.d("RockerSurfaceView", "sendAbsXY SmallRockerCircleX:"
				+ rockerX + " SmallRockerCircleY:" + rockerY);
		
		// The center maps to 128, and the orbit edge maps to about 128 ± 127, with Y growing
		// downward. Example: outerRadius 116, centerX 300, rockerX 358 gives 128 -
		// (int)(-58/116*127) = 128 + 63 = 191. rockerY 242 gives (int)(-63.5) + 128 = 65.
		if (rockerX == centerX)
		{
			absX = 128;
		}
		else
		{
			absX = 128 - (int)((centerX - rockerX) / outerRadius * 127.0f);
		}
		if (rockerY == centerY)
		{
			absY = 128;
		}
		else
		{
			absY = (int)((rockerY - centerY) / outerRadius * 127.0f) + 128;
		}
		// The Runnable reads absX and absY when it runs, not when it is posted, and sends for
		// example abs-xy:191:65.
		if (handler != null && udtSender != null && udtClient != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					udtSender.sendControl(udtClient,
							String.format("%s:%s:%s", "abs-xy", absX, absY).getBytes());
					Log.d("RockerSurfaceView", "sendAbsXY absX:" + absX + " absY:" + absY);

				}
			});
		}
	}
	
}

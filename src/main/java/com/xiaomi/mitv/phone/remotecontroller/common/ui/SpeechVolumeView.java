/*
 * Draws a voice level meter: a translucent rounded square holding four horizontal bars that fill
 * from the bottom as the volume rises. Geometry and paints are built once in init from dimension
 * resources. setVolume turns the volume into a filled height and invalidates, and onDraw paints
 * the full bars and then a partial bar for the remainder. setMaxVolume sets the scale and should
 * come before setVolume, since levelPixels is recomputed only there.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenrerex.assistant.tools.R;

public class SpeechVolumeView extends View{

	private int volume = 0;
	/**
	 * Filled height in pixels, counted as if the bars had no gaps, so a full meter is 4 *
	 * barHeight.
	 */
	private float levelPixels = 0;
	/**
	 * Must stay non-zero because onDraw divides ints by it.
	 */
	private int maxVolume = 1;
	private float bar1Width,bar2Width,bar3Width,bar4Width,barHeight;
	private float borderSize;
	private Paint backPaint, barPaint, levelPaint;
	private float cornerRadius;
	private RectF backRect,bar1Rect,bar2Rect,bar3Rect,bar4Rect;
	private RectF[] barRects;
	
	public SpeechVolumeView(Context context) {
		super(context);
		init(context);
	}
	
	public SpeechVolumeView(Context context,AttributeSet attr){
		super(context,attr);
		init(context);
	}
	
	public SpeechVolumeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		bar1Width = getResources().getDimension(R.dimen.speech_volum_1);
		bar2Width = getResources().getDimension(R.dimen.speech_volum_2);
		bar3Width = getResources().getDimension(R.dimen.speech_volum_3);
		bar4Width = getResources().getDimension(R.dimen.speech_volum_4);
		barHeight = getResources().getDimension(R.dimen.speech_volum_height);
		borderSize = getResources().getDimension(R.dimen.speech_volum_border);
		cornerRadius = getResources().getDimension(R.dimen.speech_volum_radius);
		
		backPaint = new Paint();
		backPaint.setColor(Color.parseColor("#000000"));
		backPaint.setAlpha(0x4C);
		backRect = new RectF(0,0,borderSize,borderSize);
		
		// Four bars plus three gaps of barHeight/3 total 5 * barHeight, so this offset centres the
		// stack vertically; each later offset steps down one bar and one gap.
		float offsetY1  = (borderSize - 5*barHeight)/2.0f;
		float offsetY2  = offsetY1 + barHeight + barHeight/3.0f;
		float offsetY3  = offsetY2 + barHeight + barHeight/3.0f;
		float offsetY4  = offsetY3 + barHeight + barHeight/3.0f;
		// bar1 sits lowest and bar4 highest, each centred horizontally by its own width.
		bar1Rect = new RectF((borderSize - bar1Width)/2.0f,offsetY4,(borderSize + bar1Width)/2.0f,offsetY4+barHeight);
		bar2Rect = new RectF((borderSize - bar2Width)/2.0f,offsetY3,(borderSize + bar2Width)/2.0f,offsetY3+barHeight);
		bar3Rect = new RectF((borderSize - bar3Width)/2.0f,offsetY2,(borderSize + bar3Width)/2.0f,offsetY2+barHeight);
		bar4Rect = new RectF((borderSize - bar4Width)/2.0f,offsetY1,(borderSize + bar4Width)/2.0f,offsetY1+barHeight);
		// Index 0 is the bottom bar, so filling in index order rises from the bottom.
		barRects = new RectF[4];
		barRects[0] = bar1Rect;
		barRects[1] = bar2Rect;
		barRects[2] = bar3Rect;
		barRects[3] = bar4Rect;
		for(int i=0;i<4;i++){
			Log.i("speechvolume", "i :"+i+",left :" + barRects[i].left + ",right :"+barRects[i].right + ",top :" + barRects[i].top + ",bottom :" + barRects[i].bottom);
		}
		
		barPaint = new Paint();
		barPaint.setColor(Color.parseColor("#555555"));
		barPaint.setAlpha(0xFF);
		
		levelPaint = new Paint();
		levelPaint.setColor(Color.parseColor("#1155ee"));
		levelPaint.setAlpha(0xFF);
		
	}
	
	public void setVolume(int volume){
		this.volume = volume;
		// Float arithmetic: volume 5 with maxVolume 8 gives 2.5 * barHeight.
		levelPixels = 4 * barHeight * this.volume/maxVolume;
		invalidate();
	}
	
	/**
	 * Neither recomputes levelPixels nor redraws; the new scale reaches levelPixels at the next
	 * setVolume.
	 */
	public void setMaxVolume(int maxVolume){
		this.maxVolume = maxVolume;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRoundRect(backRect, cornerRadius, cornerRadius, backPaint);
		for(int i=0;i<barRects.length;i++){
			canvas.drawRect(barRects[i], barPaint);
		}
		
		Log.i("speechvolume", "----------------------------------------------------------");
		Log.i("speechvolume", "volumetopix :" + levelPixels + ",volume :" + volume);
		float left = levelPixels;
		int i=0;
		// Integer division counts the full bars: 4*5/8 = 2, so bars 0 and 1 fill and left drops
		// from 2.5 to 0.5 bar heights; the count stops at four.
		for(i=0;i< 4*volume/maxVolume && i<barRects.length;i++){
			canvas.drawRect(barRects[i], levelPaint);
			left = left - barHeight;
		}
		Log.i("speechvolume", "remain :" + left + ",index :" + i);
		Log.i("speechvolume", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		
		// Fills the leftover pixels upward from the next bar's bottom edge, here its lower half;
		// skipped once all four bars are full.
		if(left > 0 && i<4){
			canvas.drawRect(barRects[i].left, barRects[i].bottom - left, barRects[i].right, barRects[i].bottom, levelPaint);
		}
		super.onDraw(canvas);
	}
	
}

/*
 * Carries screen width, screen height, bitmap size and a sample-size value as four ints and writes
 * them to a JSON object under the keys below. Every field is set once in the constructor and only
 * read afterwards, since the class has no setters and no parse method.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotDataModel extends ReturnDataModel {

	public static final String JSON_KEY_SCREEN_WIDTH = "screenWidth";
	public static final String JSON_KEY_SCREEN_HEIGHT = "screenHeight";
	public static final String JSON_KEY_BITMAP_SIZE = "bitmapSize";
	public static final String JSON_KEY_IS_SAMPLE_SIZE = "isSampleSize";

	private int mScreenWidth;
	private int mScreenHeight;
	private int mBitmapSize;
	private int mIsSampleSize;

	public ScreenshotDataModel(int screenWidth, int screenHeight, int bitmapSize, int isSampleSize) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mBitmapSize = bitmapSize;
		mIsSampleSize = isSampleSize;
	}

	/**
	 * Each put stores an int, so all four keys are always present and the catch block only logs.
	 */
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put(JSON_KEY_SCREEN_WIDTH, mScreenWidth);
			object.put(JSON_KEY_SCREEN_HEIGHT, mScreenHeight);
			object.put(JSON_KEY_BITMAP_SIZE, mBitmapSize);
			object.put(JSON_KEY_IS_SAMPLE_SIZE, mIsSampleSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	public int getBitmapSize() {
		return mBitmapSize;
	}

	public int getIsSampleSize() {
		return mIsSampleSize;
	}
}

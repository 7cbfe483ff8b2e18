/*
 * Extends VideoPlayer for music. It builds a JSON metadata string from an optional artist and
 * album, and turns the remote side's next and previous requests into calls on the inherited
 * listener when that listener implements MediaNavigationListener.
 */
package com.evlerio.airkan.phone.photo;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MusicManager extends VideoPlayer {

    private String artist;
    private String album;
    public interface MediaNavigationListener extends VideoEventListener {
        void onNextRequested(final int code);
        void onPreviousRequested(final int code);
    }

    protected String generateMetadata() {
        // Stays empty when both fields are null. With only artist "A" set, the result is
        // {"artist":"A"}.
        String metadata = new String();
        if ((artist != null) || (album != null)) {
            Map<String, String> metaDataMap = new HashMap<String, String>();
            if (artist != null) {
                metaDataMap.put("artist", artist);
            }
            if (album != null) {
                metaDataMap.put("album", album);
            }
            JSONObject json = new JSONObject(metaDataMap);
            metadata = json.toString();
            Log.e("MusicManager", "generateMetadata=" + metadata);
        }
        return metadata;
    }

    void requestNextMediaItem(int code) {
        Log.d("MusicManager", "requestNextMediaItem");
        // instanceof is false for null, so listeners that do not implement MediaNavigationListener
        // drop the request without any log.
        if ((listener != null) && (listener instanceof MediaNavigationListener)) {
            ((MediaNavigationListener) listener).onNextRequested(code);
        }
    }

    void requestLastMediaItem(int code) {
        Log.d("MusicManager", "requestLastMediaItem");
        if ((listener != null) && (listener instanceof MediaNavigationListener)) {
            ((MediaNavigationListener) listener).onPreviousRequested(code);
        }
    }

    String getAlbum() {
        return album;
    }

    /**
     * All three VideoPlayer constructor arguments are passed as null.
     */
    protected MusicManager() {
        super(null, null, null);
    }
}

/*
 * Wraps an iFlytek SpeechRecognizer as a continuous dictation engine. init builds and configures
 * the recognizer, and startListening sets the listening flag when the SDK returns 0. The callback
 * stub sends parsed text or empty notices to the inherited result listener. After an error or a
 * final result it restarts recognition 150 ms later on its Handler while the flag stays set, so a
 * session runs until stopListening or release clears it. The flag is the state shared between
 * caller-side calls and SDK callbacks.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.speech;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechRecognizer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IatSpeechEngine extends SpeechEngine {

    private SpeechRecognizer recognizer;
    /**
     * True only between a successful start and a stop or release; callbacks read it to decide
     * whether to restart.
     */
    private AtomicBoolean listening = new AtomicBoolean(false);
    /**
     * Built with no Looper argument, so delayed restarts run on the Looper of the thread that
     * constructs the engine.
     */
    private Handler handler = new Handler();

    private RecognizerListener listener = new RecognizerListener.Stub() {

        @Override
        public void onBeginOfSpeech() throws RemoteException {
            Log.i("IatIflySpeech", "onBeginOfSpeech");
        }

        @Override
        public void onEndOfSpeech() throws RemoteException {
            Log.i("IatIflySpeech", "onEndOfSpeech");
        }

        @Override
        public void onError(int code) throws RemoteException {
            Log.i("IatIflySpeech", "onError Code：" + code);
            if (resultListener != null) {
                resultListener.onEmpty();
            }
            if (listening.get()) {
                restartListening();
            }
        }

        @Override
        public void onResult(RecognizerResult result, boolean islast) throws RemoteException {
            if (result != null) {
                Log.d("IatIflySpeech", "recognizer result：" + result.getResultString() + ",islast : " + islast + ",needlisten : " + listening.get());
                // Falls back to the raw string; when that is empty it is passed on unparsed, so
                // listeners may receive an empty string or null.
                String text = result.getResultString();
                if (! TextUtils.isEmpty(result.getResultString())) {
                    text = parseResult(result.getResultString());
                }
                if (resultListener != null) {
                    resultListener.onResult(text);
                }
            } else {
                Log.d("IatIflySpeech", "recognizer result : null");
                if (resultListener != null) {
                    resultListener.onEmpty();
                }

            }
            // Only the last chunk of an utterance triggers a restart; partial results leave the
            // current recognition running.
            if (listening.get() && islast) {
                restartListening();
            }
        }

        @Override
        public void onVolumeChanged(int v) throws RemoteException {
            Log.i("IatIflySpeech", "onVolumeChanged :" + v);
            if (volumeListener != null) {
                volumeListener.onVolumeChanged(v);
            }
        }
    };

    public IatSpeechEngine(Context context) {
        super(context);
    }

    @Override
    public void init(InitCallback callback) {
        recognizer = new SpeechRecognizer(context, new SpeechInitListener(callback));
        // Parameters are set right after construction, not in the init callback, so they are in
        // place before any startListening.
        configure();
    }

    @Override
    public void release() {
        if (recognizer != null) {
            // Cancels the running session before destroying the recognizer; clearing the flag and
            // the field turns a pending restart into a no-op, and later start/stop calls return
            // -1.
            recognizer.cancel(listener);
            recognizer.destory();
            listening.set(false);
            recognizer = null;
        }
    }

    @Override
    public int startListening() {
        // Stays -1 when init has not run or release has happened.
        int ret = -1;
        if (recognizer != null) {
            ret = recognizer.startListening(listener);
        }
        if (ret == 0) {
            listening.set(true);
        }
        return ret;
    }

    @Override
    public int stopListening() {
        // Cleared first so callbacks that arrive afterwards do not restart, and delayed restarts
        // already posted are dropped.
        listening.set(false);
        Log.i("IatIflySpeech", "stoplisten,listening :" + listening.get());
        handler.removeCallbacksAndMessages(null);
        return recognizer != null ? recognizer.stopListening(listener) : -1;
    }

    @Override
    public boolean isListening() {
        return listening.get();
    }

    private void configure() {
        // 设置识别语言
        recognizer.setParameter("language", "zh_cn");
        // 设置开始录音静音超时时间
        recognizer.setParameter("vad_bos", "5000");
        recognizer.setParameter("accent", "mandarin");
        recognizer.setParameter("domain", "iat");
        // 设置停止录音静音超时时间
        recognizer.setParameter("vad_eos", "5000");
        recognizer.setParameter("params", "asr_ptt=0");
    }


    private void restartListening() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rechecked at run time because stop or release may have happened during the 150
                // ms delay; the start code is only logged.
                if (listening.get() && recognizer != null) {
                    int ret = recognizer.startListening(listener);
                    Log.i("IatIflySpeech", "startlisten return : " + ret);
                }
            }
        }, 150);
    }

    /**
     * Joins the first candidate word of every "ws" entry, e.g.
     * {"ws":[{"cw":[{"w":"turn"}]},{"cw":[{"w":"on"}]}]} yields "turnon". On malformed JSON it
     * returns whatever was appended before the failure, possibly "".
     */
    private static String parseResult(String json) {
        JSONTokener tokener = new JSONTokener(json);
        StringBuffer ret = new StringBuffer();
        try {
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }


}

/*
 * Shows a chat-style feedback screen: typed messages and replies fetched from a feedback service
 * are listed in a RefreshListView through the inner ChatAdapter. Sending goes through
 * sendFeedback, which posts via FeedbackManager; for log requests it then goes to uploadLog, which
 * dumps logcat on a worker thread and posts the file with postEntity. Fetching runs loadMessages →
 * fetchMessages → parseMessages → appendMessage → insertMessage, which stages rows in newMessages
 * and, on the last page, copies them into messages through handler. The ids lastMsgId,
 * latestQueryId and oldestMsgId drive paging, and lastMsgId is kept in the "last_desire"
 * preferences. Two static flags let only one query chain and one upload run at a time.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RefreshListView;
import com.xiaomi.mitv.phone.tvassistant.util.FeedbackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivityV3 extends Activity {
    private static String TAG = "FeedbackActivityV3";

    private RCTitleBarV3 titleBar;

    /**
     * Rows shown by chatAdapter; each is a map with keys person (0 me, 1 other), image (drawable
     * id), text and id.
     */
    ArrayList<HashMap<String, Object>> messages = null;
    /**
     * Staging list filled by parseMessages; on a final page its whole contents replace messages,
     * so it holds every row loaded since onCreate.
     */
    ArrayList<HashMap<String, Object>> newMessages = null;

    /**
     * Read by ChatAdapter in this order: the image value first, then the text value.
     */
    String[] viewKeys = new String[] { "image", "text" };
    /**
     * Pairs of view ids per person type: indices 0–1 for type 0 and 2–3 for type 1, each pair
     * being image then text.
     */
    int[] viewIds = new int[] { R.id.chatlist_image_me, R.id.chatlist_text_me,
            R.id.chatlist_image_other, R.id.chatlist_text_other };
    /**
     * Row layouts indexed by ChatAdapter's CHAT_ITEM_LAYOUT_ID constants.
     */
    int layoutIds[] = new int[] { R.layout.chat_listitem_me,
            R.layout.chat_listitem_other };

    protected RefreshListView listView = null;
    protected Button sendButton = null;
    protected Button actionButton = null;
    protected Button extraButton = null;
    protected EditText inputText = null;
    protected FeedbackActivityV3.ChatAdapter chatAdapter = null;

    /**
     * Highest message id recorded on this device, read from and written back to the preferences
     * key lastMsgID.
     */
    private int lastMsgId = 0;
    /**
     * Id the next newer-page query starts from; moved to the id of each item appended from a newer
     * page.
     */
    private int latestQueryId = 0;
    /**
     * Lower edge for loading older pages; fetchMessages stops once it is 0 or less.
     */
    private int oldestMsgId = 0;
    /**
     * Start id of the older page being fetched; appendMessage keeps only items at most 10 ids
     * above it.
     */
    private int pageStartId;
    private String deviceId = "";

    private Handler handler = new Handler();
    /**
     * Items received across all pages of one loadMessages call; checked before the shown list is
     * replaced.
     */
    private int newMsgCount = 0;
    /**
     * Static, so both flags are shared by every instance of this activity; onCreate resets them.
     */
    private static volatile AtomicBoolean queryInProgress = new AtomicBoolean(
            false);
    private static volatile AtomicBoolean uploadInProgress = new AtomicBoolean(
            false);
    /**
     * Time of the last accepted upload click, used for the two-minute throttle.
     */
    private long lastUploadTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; the RCTitleBarV3 in the layout takes the place of the
        // system title.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_feedback_v3);

        messages = new ArrayList<HashMap<String, Object>>();
        newMessages = new ArrayList<HashMap<String, Object>>();

        titleBar = (RCTitleBarV3) findViewById(R.id.feedback_title);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getString(R.string.management_feedback));
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedbackActivityV3.this.onBackPressed();
            }
        });

        titleBar.setRightImageViewResId(R.drawable.pull_msg);
        titleBar.setRight2ImageViewResId(R.drawable.upload_log);
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pull messages
                loadMessages(true);
            }
        });

        titleBar.setRight2ImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check uploading status,
                // if uploading in progress already, show hint
                // if uploaded just now, show hint
                if (uploadInProgress.get()) {
                    showSubmitResult(303);
                    return;
                }

                // 2 * 60 * 1000 ms is two minutes, so a click 90 000 ms after the last accepted
                // one is turned away with 305.
                if (System.currentTimeMillis() - lastUploadTime < 2 * 60 * 1000) {
                    showSubmitResult(305);
                    return;
                }

                // Stamped and flagged before posting, so a second click during the network round
                // trip is stopped by the checks above.
                lastUploadTime = System.currentTimeMillis();
                uploadInProgress.set(true);

                Time now = new Time();
                now.setToNow();
                // file name format: "log_月_日_时_分_秒.txt"
                String logFileName = "log_" + (now.month + 1) + "_"
                        + now.monthDay + "_" + now.hour + "_" + now.minute + "_"
                        + now.second + ".txt";
                // The file name is both part of the visible message text and the log uploaded once
                // the post succeeds.
                sendFeedback("上传日志:" + logFileName, logFileName);
            }
        });

        // Hint row shown as from the other side; it disappears once a fetch that returned items
        // rebuilds messages from newMessages.
        addMessage(getResources().getString(R.string.management_feedback_hint),
                ChatAdapter.CHAT_ITEM_LAYOUT_ID_OTHER, 0);

        sendButton = (Button) findViewById(R.id.chat_bottom_sendbutton);
        inputText = (EditText) findViewById(R.id.chat_bottom_edittext);
        listView = (RefreshListView) findViewById(R.id.chat_list);

        // setup ListView
        // initial data with [default msg]
        chatAdapter = new ChatAdapter(this, messages, layoutIds, viewKeys,
                viewIds);

        // 初始化Preferences
        SharedPreferences settings = MiTVAssistantApplication.getInstance()
                .getBaseContext()
                .getSharedPreferences("last_desire", 0);
        // Newer queries start 10 ids before the last known id, clamped at 0: lastMsgId 25 gives
        // latestQueryId and oldestMsgId 15, while lastMsgId 4 gives 0, which leaves no older page
        // to load.
        lastMsgId = settings.getInt(
                "lastMsgID",
                0);
        latestQueryId = lastMsgId - 10;
        latestQueryId = (latestQueryId > 0) ? latestQueryId : 0;
        oldestMsgId = latestQueryId;
        deviceId = FeedbackManager.getInstance().getDeviceId();

        // The flags are static and may still be set by an earlier instance, so a new screen starts
        // with both cleared.
        queryInProgress.set(false);
        uploadInProgress.set(false);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msgStr = ("" + inputText.getText()).toString();
                // add msg only it's NOT EMPTY
                if (msgStr.length() == 0) {
                    return;
                }
                // clear input text field
                inputText.setText("");
                // Typed messages pass an empty file name, so after a successful post uploadLog
                // only clears the busy flags.
                sendFeedback(msgStr, "");
            }
        });

        // refresh
        listView.setAdapter(chatAdapter);
        // Pull-down asks for the older page; onRefreshComplete is called right away, before the
        // asynchronous query answers.
        listView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessages(false);
                listView.onRefreshComplete();
            }
        });

        // query first page message
        loadMessages(true);
    }

    /**
     * Shows msgStr at once as a 'me' row with id -1, scrolls to it, then posts it; the callback
     * first needs result == 1 in the Bundle and then reads code and msg_id from the JSON answer.
     */
    private void sendFeedback(String msgStr, final String fileName) {
        addMessage(msgStr, ChatAdapter.CHAT_ITEM_LAYOUT_ID_ME, -1);
        chatAdapter.notifyDataSetChanged();
        listView.setSelection(messages.size() - 1);

        FeedbackManager.getInstance().postMessage(deviceId, fileName, msgStr,
                new FeedbackManager.FeedbackCallback() {
                    @Override
                    public void onResult(Bundle result) {
                        if (result.containsKey("result")
                                && result.getInt("result") == 1) {
                            // success
                            String jsonContent = result
                                    .getString("jsonContent");
                            Log.i(TAG, "post message result: " + jsonContent);
                            try {
                                JSONObject json = new JSONObject(jsonContent);
                                if (json != null) {
                                    int resultCode = json
                                            .optInt("code");
                                    // Code 0 means the post was accepted; any other code goes to
                                    // showSubmitResult, which toasts only for codes it lists.
                                    if (resultCode == 0) {
                                        // post message ok
                                        if (lastMsgId <= json
                                                .optInt("msg_id")) {
                                            // 记录id
                                            lastMsgId = json
                                                    .optInt("msg_id");
                                            // The returned msg_id is kept only when it is not
                                            // below lastMsgId, so the stored id never moves
                                            // backwards.
                                            SharedPreferences settings = MiTVAssistantApplication
                                                    .getInstance()
                                                    .getBaseContext()
                                                    .getSharedPreferences(
                                                            "last_desire",
                                                            0);
                                            settings.edit()
                                                    .putInt("lastMsgID", lastMsgId)
                                                    .commit();
                                        } else {
                                            // message id error
                                            Log.e(TAG, "msg id error");
                                        }
                                        // Runs for typed messages and log requests alike;
                                        // uploadLog tells them apart by whether fileName is empty.
                                        uploadLog(fileName);
                                    } else {
                                        // post message error
                                        showSubmitResult(resultCode);
                                        uploadInProgress.set(false);
                                    }
                                } else {
                                    uploadInProgress.set(false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "post message error");
                            // 304 selects the network-failure toast, the same one shown when a
                            // query fails.
                            showSubmitResult(304);
                            uploadInProgress.set(false);
                        }
                    }
                });
    }

    // 获取消息
    private void loadMessages(final boolean newer) {
        // Only one fetch chain runs at a time; a tap or pull while one is in flight is dropped.
        if (queryInProgress.get()) {
            Log.i(TAG, "query ongoing, skip");
            return;
        }
        // Reset here and not in fetchMessages, because parseMessages calls fetchMessages again for
        // each further page and sums across them.
        newMsgCount = 0;

        fetchMessages(newer);
    }

    /**
     * Sends one page query. Newer pages start at latestQueryId; older pages start 10 ids below
     * oldestMsgId, clamped at 0, so oldestMsgId 15 gives queryId and pageStartId 5. The flag stays
     * set until parseMessages reaches the last page or the query fails.
     */
    private void fetchMessages(final boolean newer) {
        queryInProgress.set(true);
        int queryId = latestQueryId;
        if (!newer) {
            // Nothing older than id 0 remains, so the chain ends here and the flag is released.
            if (oldestMsgId <= 0) {
                queryInProgress.set(false);
                return;
            }
            queryId = oldestMsgId - 10;
            queryId = queryId < 0 ? 0 : queryId;
            pageStartId = queryId;
        }
        FeedbackManager.getInstance().queryMessages(deviceId, queryId,
                new FeedbackManager.FeedbackCallback() {
                    @Override
                    public void onResult(Bundle result) {
                        if (result.containsKey("result")
                                && result.getInt("result") == 1) {
                            // success
                            String jsonContent = result
                                    .getString("jsonContent");
                            parseMessages(jsonContent, newer);
                        } else {
                            Log.e(TAG, "query message error");
                            showSubmitResult(304);
                            queryInProgress.set(false);
                        }
                    }
                });
    }

    /**
     * Reads the data array and total from a query answer. Newer items are appended in array order;
     * older ones are walked in reverse and each put at the front, so they keep array order ahead
     * of rows already staged. If another newer page may remain it queries again, otherwise it
     * shows the staged rows and releases queryInProgress.
     */
    private void parseMessages(String jsonStr, final boolean newer) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json != null && json.has("data")) {

                // data is read with getString and parsed a second time as an array.
                JSONArray array = new JSONArray(json.getString("data"));
                int total = json.optInt("total");
                int newMsgs = 0;
                if (array != null && array.length() > 0) {
                    newMsgs = array.length();
                    if (newer) {
                        for (int i = 0; i < newMsgs; i++) {
                            JSONObject item = (JSONObject) array.get(i);
                            appendMessage(item, newer);
                        }
                    } else {
                        // older page: walk backwards, each item is inserted
                        // at the front of newMessages
                        for (int i = newMsgs - 1; i >= 0; i--) {
                            JSONObject item = (JSONObject) array.get(i);
                            appendMessage(item, newer);
                        }
                    }
                }

                newMsgCount += newMsgs;
                // keep fetching while newer pages remain
                final boolean needShowNewMsg = newer && (newMsgs > 0);
                // A newer page of 10 items with total 25 gives 25 - 10 = 15 > 0, so another page
                // is requested from the updated latestQueryId; total 8, an empty page, or any
                // older page ends the chain.
                if (!needShowNewMsg || (total - 10) <= 0) {
                    // no new message or last page
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when no page returned items, so an empty refresh leaves the
                            // shown rows, hint included, as they are.
                            if (newMsgCount > 0) {
                                Log.i(TAG, "has new message");
                                // messages is rebuilt from newMessages in full, so rows added only
                                // to messages, such as the hint and just-sent 'me' rows, are
                                // replaced by the staged history.
                                messages.clear();
                                Iterator<HashMap<String, Object>> it = newMessages
                                        .iterator();
                                while (it.hasNext()) {
                                    HashMap<String, Object> entry = (HashMap<String, Object>) it
                                            .next();
                                    messages.add(entry);
                                }
                                chatAdapter.notifyDataSetChanged();
                            }
                            // Newer loads scroll to the bottom; older loads scroll to the top,
                            // where the inserted rows sit.
                            if (newer) {
                                listView.setSelection(messages.size() - 1);
                            } else {
                                listView.setSelection(0);
                            }
                        }
                    });
                    if (newer || (newMsgCount <= 0)) {
                        SharedPreferences settings = MiTVAssistantApplication
                                .getInstance()
                                .getBaseContext()
                                .getSharedPreferences(
                                        "last_desire",
                                        0);
                        settings.edit()
                                .putInt("newMsgCount", 0)
                                .commit();
                    } else {
                        // After an older page that returned items, oldestMsgId steps one below the
                        // id appendMessage last set, so the next pull starts lower.
                        oldestMsgId--;
                    }
                    queryInProgress.set(false);
                } else {
                    // The flag stays set across this call, so no other fetch can start between
                    // pages.
                    fetchMessages(newer);
                }

                // Runs for every newer page, including one that triggers another fetch; lastMsgId
                // becomes the last id appended, e.g. 23 after a page ending with id 23.
                if (newer) {
                    lastMsgId = latestQueryId;
                    Log.i(TAG, "queryID: " + latestQueryId);
                    SharedPreferences settings = MiTVAssistantApplication
                            .getInstance()
                            .getBaseContext()
                            .getSharedPreferences(
                                    "last_desire", 0);
                    settings.edit()
                            .putInt("lastMsgID", lastMsgId)
                            .commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps newer items always, and older items only when _id is at most 10 above pageStartId:
     * with pageStartId 5, id 15 is kept and id 16 skipped. The item's data field is itself JSON
     * text holding msg and user; user "me" in any letter case makes a type-0 row. Each kept item
     * moves latestQueryId or oldestMsgId to its id, so after a page they hold the id of the last
     * item handled.
     */
    private void appendMessage(JSONObject msg, boolean newer)
            throws JSONException {
        int id = msg.optInt("_id");
        if (newer || ((id - pageStartId) <= 10)) {
            String data = msg.optString("data");
            JSONObject dataJson = new JSONObject(data);
            if (dataJson != null) {
                String message = dataJson
                        .optString("msg");
                String author = dataJson.optString("user");
                Log.i(TAG," add msg id: " + id + " msg:" + message + " user: " + author);
                insertMessage(
                        message,
                        "me".equalsIgnoreCase(author) ? 0
                                : 1, id, newer);
                if (newer) {
                    latestQueryId = id;
                } else {
                    oldestMsgId = id;
                }
            }
        }
    }

    /**
     * Dumps logcat into fileName on a new thread and posts it as multipart part "file" with
     * postEntity, whose HTTP call blocks; the 301 or 302 toast goes back through handler. An empty
     * fileName marks a plain message, so only the flags are cleared.
     */
    private void uploadLog(final String fileName) {
        if (!fileName.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String filePath = FeedbackManager.getInstance().dumpLogcat(
                            fileName);
                    if (filePath != null) {
                        try {
                            MultipartEntity entity = new MultipartEntity();
                            entity.addPart("file", new org.apache.http.entity.mime.content.FileBody(
                                            new File(filePath)));
                            final boolean success = FeedbackActivityV3.postEntity(deviceId,
                                    "http://log.tvservice.example/tvservice/phone/uploadlog", entity);
                            Log.i(TAG, "uploadlog: " + success);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int resultCode = success ? 301
                                            : 302;
                                    showSubmitResult(resultCode);
                                }
                            });
                        } catch (Exception e) {
                            return;
                        } finally {
                            // Cleared in finally, so an exception while posting also ends the
                            // upload state.
                            uploadInProgress.set(false);
                        }
                    }
                }
            }).start();
        } else {
            queryInProgress.set(false);
            uploadInProgress.set(false);
        }
    }

    /**
     * Adds a row straight to the shown list; the caller must call notifyDataSetChanged. Type 0
     * picks the 'me' avatar, any other value the 'other' one.
     */
    protected void addMessage(String message, int type, int id) {
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put("person", type);
        int imgId = type == 0 ? R.drawable.feedback_me
                : R.drawable.feedback_other;
        entry.put("image", imgId);
        entry.put("text", message);
        entry.put("id", id);
        messages.add(entry);
    }

    /**
     * Builds a row the same way as addMessage but stages it in newMessages: appendAtEnd puts it
     * last, otherwise first, which lets parseMessages keep older pages ahead of newer ones.
     */
    protected void insertMessage(String message, int type, int id,
            boolean appendAtEnd) {
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put("person", type);
        int imgId = type == 0 ? R.drawable.feedback_me
                : R.drawable.feedback_other;
        entry.put("image", imgId);
        entry.put("text", message);
        entry.put("id", id);
        if (appendAtEnd) {
            newMessages.add(entry); // append to end
        } else {
            newMessages.add(0, entry);
        }
    }

    /**
     * Feeds chat rows to the list, picking one of two layouts from each row's person value and
     * binding its avatar and text through the key and id arrays passed in.
     */
    public class ChatAdapter extends BaseAdapter {
        static final int CHAT_ITEM_LAYOUT_ID_ME = 0;
        static final int CHAT_ITEM_LAYOUT_ID_OTHER = 1;

        public ChatAdapter(Context context,
                ArrayList<HashMap<String, Object>> data, int[] config,
                String[] keys, int[] ids) {
            this.context = context;
            data_ = data;
            config_ = config;
            keys_ = keys;
            ids_ = ids;
        }

        class ViewHolder {
            public ImageView avatarView = null;
            public TextView textView = null;
        }

        Context context = null;
        ArrayList<HashMap<String, Object>> data_ = null;
        int[] config_;
        String[] keys_;
        int[] ids_;

        @Override
        public int getCount() {
            return data_.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            int personType = (Integer) data_.get(position).get("person");

            int typeIndex = personType == 0 ? CHAT_ITEM_LAYOUT_ID_ME
                    : CHAT_ITEM_LAYOUT_ID_OTHER;
            // A new view is inflated on every call and convertView is not used, so each holder
            // lives only for this call.
            view = LayoutInflater.from(context).inflate(config_[typeIndex],
                    null);
            holder = new ViewHolder();
            // ids_ holds image/text pairs per person type: personType 1 reads ids_[2] and ids_[3].
            holder.avatarView = (ImageView) view.findViewById(ids_[0
                    + personType * 2]);
            holder.textView = (TextView) view.findViewById(ids_[1
                    + personType * 2]);
            // keys_[0] gives the avatar drawable id, set as the background; keys_[1] gives the
            // text.
            holder.avatarView.setBackgroundResource((Integer) data_.get(
                    position).get(keys_[0]));
            holder.textView.setText(data_.get(position).get(keys_[1])
                    .toString());

            return view;
        }
    }

    /**
     * Maps a result code to a toast string; codes not listed show nothing. The toast is posted
     * through handler, so network callbacks and the upload thread can call this.
     */
    private void showSubmitResult(int result) {
        Log.d(TAG, "submit feedback result: " + result);
        String msg = null;
        switch (result) {
        default:
            break;
        case 0:
            msg = getString(R.string.feedback_submit_ok);
            break;
        case 100:
            msg = getString(R.string.feedback_submit_tooshort);
            break;
        case 120:
        case 406:
            msg = getString(R.string.feedback_submit_tooquick);
            break;
        case 401:
        case 402:
        case 500:
            msg = getString(R.string.feedback_submit_failed);
            break;
        case 304:
            msg = getString(R.string.feedback_submit_network_failed);
            break;
        case 301:
            msg = getString(R.string.feedback_log_upload_done);
            break;
        case 302:
            msg = getString(R.string.feedback_log_upload_failed);
            break;
        case 305:
            msg = getString(R.string.feedback_log_upload_too_frequently);
            break;
        case 303:
            msg = getString(R.string.feedback_log_upload_later);
            break;
        case 300:
            msg = getString(R.string.feedback_no_wifi);
        }
        if (msg != null) {
            final String text = msg;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CharSequence text1 = text;
                    Toast.makeText(MiTVAssistantApplication.getInstance()
                            .getApplicationContext(), text1, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * 通过HTTP协议提交数据
     * @param deviceId String 设备ID
     * @param strUrlPath String 服务器接口
     * @param entity HttpEntity 请求实体
     * @return false:提交失败 true:提交成功.
     */
    public static boolean postEntity(String deviceId, String strUrlPath, HttpEntity entity) {
        // Blocks until the server answers, which is why uploadLog calls it from its worker thread.
        // An exception during execute leaves response null, reported as status -1; only HTTP 200
        // returns true.
        HttpPost post = new HttpPost(strUrlPath);
        post.setHeader("ptf",
                String.valueOf(0));
        post.setHeader("deviceid", deviceId);
        post.setEntity(entity);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = null;
        try {
            response = httpClient.execute(post);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A client is built for each call and shut down here; the status line is already held in
        // response.
        httpClient.getConnectionManager().shutdown();

        int resultCode;
        if (response == null) {
            resultCode = -1;
        } else {
            resultCode = response.getStatusLine().getStatusCode();
        }
        Log.i(TAG, "ResponseStatus: " + resultCode);

        if (HttpStatus.SC_OK == resultCode) {
            Log.i(TAG, "Do http post success");
        } else {
            Log.i(TAG, "Do http post failed!");
        }
        boolean result = HttpStatus.SC_OK == resultCode;
        return result;
    }
}

/*
 * Lets the user write a comment for a screenshot whose path arrives in the launching intent, then
 * checks the image's file name signature, logs in if needed, uploads the file to an object store
 * and registers the share with a server. onCreate stores the path, builds the title bar and
 * editor, and starts fetching hot topics whose tags insert their titles into the editor. The title
 * bar's right button validates the comment and file name, disables itself and goes through
 * ensureLoggedIn to uploadScreenShot. The upload runs on a background thread and posts its results
 * back with runOnUiThread, where the button is enabled again.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.infra.galaxy.fds.android.FDSClientConfiguration;
import com.xiaomi.infra.galaxy.fds.android.GalaxyFDSClientImpl;
import com.xiaomi.infra.galaxy.fds.android.auth.SSOCredential;
import com.xiaomi.infra.galaxy.fds.android.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.android.model.ExpiresParam;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;
import com.xiaomi.mitv.phone.tvassistant.MiboxRCActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.TagsView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenShotSubmitActivity extends Activity {

    /**
     * Comment input; its text is read both by the submit handler and by the upload thread as the
     * share text.
     */
    private EditText editText;
    /**
     * Screenshot path taken from the "file" extra; both setupTitleBar and uploadScreenShot build a
     * File from it.
     */
    private String filePath;
    /**
     * Set only when the file at filePath exists; while it is null the submit handler always
     * rejects the post.
     */
    private String fileName;
    /**
     * Same view as the title bar's right image view; disabled while a login or upload is in
     * progress to block a second submission.
     */
    private View submitButton;
    /**
     * Kept so the login callback code can pass this activity to AccountHelper.loginAndNotify.
     */
    private Activity activity;

    /**
     * filePath must be read before setupEditor, because setupTitleBar opens the file and fills
     * fileName from it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_screen_shot_submit);
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("file");
        }
        setupEditor();
        loadHotTopics();
    }

    protected void onResume() {
        // Starts statistics tracking for this screen under the name "ScreenShotSubmit".
        AssistantStatistics.getInstance(ScreenShotSubmitActivity.this).startActivityStat(
                this, "ScreenShotSubmit");
        super.onResume();
    }
    protected void onPause() {
        AssistantStatistics.getInstance(ScreenShotSubmitActivity.this).getAccountName();
        super.onPause();
    }

    /**
     * Asks for hot topics with the argument 1 and expects a JSON body of the form
     * {"data":{"topics":[...]}} with result code 0. Entries that HotTopic.parse turns into null
     * are skipped. Any parse or view failure is caught and printed, and then the title and tag
     * views are not made visible here.
     */
    private void loadHotTopics() {
        ScreenShotDataRetriever.fetchHotTopics(ScreenShotSubmitActivity.this, 1, new ScreenShotDataRetriever.ResultCallback() {
            @Override
            public void onResult(int resultCode, String data) {
                if (resultCode == 0 && data != null) {
                    try {
                        JSONObject dataObj =  new JSONObject(data).getJSONObject("data");
                        JSONArray topicArray = dataObj.getJSONArray("topics");
                        ArrayList<HotTopic> topicList = new ArrayList<HotTopic>();
                        for (int i = 0; i < topicArray.length(); ++i) {
                            HotTopic topic = HotTopic.parse(topicArray.getJSONObject(i));
                            if (topic != null) topicList.add(topic);
                        }
                        TagsView tagsView = (TagsView) findViewById(R.id.hot_topic_tags);
                        tagsView.setTextColor(Color.parseColor("#038bf4"));
                        tagsView.setTextSize(getResources().getDimensionPixelSize(R.dimen.margin_36));
                        // Each tag is a TextView whose text is the topic title, so the click
                        // passes that text straight to insertTopic.
                        tagsView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TextView textView = (TextView) view;
                                if (textView != null) {
                                    String text = textView.getText().toString();
                                    insertTopic(text);
                                }
                            }
                        });
                        ArrayList<String> titles = new ArrayList<String>();
                        for (HotTopic topic : topicList) titles.add(topic.getTitle());
                        tagsView.setTags(titles);
                        // display now
                        TextView titleView = (TextView) findViewById(R.id.topic_list_title);
                        titleView.setVisibility(View.VISIBLE);
                        tagsView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setupEditor() {
        // The title bar is built first; its submit listener only reads editText when clicked,
        // after the field below is assigned.
        setupTitleBar();
        editText = ((EditText) findViewById(R.id.screenshot_submit_edit));
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = ((EditText) v);
                // The hint comes back only when focus leaves an empty field; a touch clears it
                // below.
                if (!hasFocus && TextUtils.isEmpty(editText.getText())) {
                    editText.setHint(getString(R.string.screen_shot_submit_hint));
                }
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                EditText editText = ((EditText) v);
                editText.setHint("");
                // Returning false leaves the touch unconsumed, so the EditText still moves the
                // cursor and opens the keyboard.
                return false;
            }
        });


        // A spannable buffer is needed so afterTextChanged can attach color spans to the text.
        editText.setText("", TextView.BufferType.SPANNABLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Scans for pairs of '#' and colors each pair with its content. Example: "a #x# b #y"
            // gives a span over "#x#" (indexes 2 to 5, end exclusive), then the '#' at 8 has no
            // partner and the loop ends. Two adjacent '#' also end the scan, so later pairs stay
            // uncolored.
            @Override
            public void afterTextChanged(Editable s) {
                // highlight every "#topic#" pair
                String str = s.toString();
                int pos1 = 0;
                while (pos1 < s.length()) {
                    pos1 = str.indexOf('#', pos1);
                    if (pos1 < 0) {
                        break;
                    }
                    int pos2 = str.indexOf('#', pos1 + 1);
                    int color = Color.parseColor("#038bf4");
                    if (pos2 > 0 && pos2 - pos1 > 1) {
                        ForegroundColorSpan span = new ForegroundColorSpan(color);
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of a topic from
                        // taking its color.
                        s.setSpan(span, pos1, pos2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        pos1 = pos2 + 1;
                    } else {
                        break;
                    }
                }
            }
        });

    }

    /**
     * If the title already appears, the cursor just moves to the end of its first occurrence and
     * nothing is inserted. Otherwise the number of '#' before the cursor decides the spot: an even
     * count means the cursor is outside an open topic, so the title goes at the cursor. An odd
     * count means it is inside one, so the title goes at the start. Example: text "#ab" with
     * cursor 3 has one '#', so the result is title + "#ab" with the cursor right after the title.
     */
    private void insertTopic(String topicTitle) {
        String input = editText.getText().toString();
        if (input.contains(topicTitle)) {
            editText.setSelection(input.indexOf(topicTitle) + topicTitle.length());
            return;
        }

        int insertPosition = editText.getSelectionStart();
        String input2 = editText.getText().toString();
        String subLeft = input2.substring(0, insertPosition);
        String subRight = input2.substring(insertPosition);
        int c = 0;
        for (int i = 0; i < subLeft.length(); ++i) {
            if (subLeft.charAt(i) == '#') ++c;
        }
        if (c % 2 == 0) {
            String newInput = subLeft + topicTitle + subRight;
            editText.setText(newInput);
            editText.setSelection(insertPosition + topicTitle.length());
        }
        else {
            String newInput = topicTitle + subLeft + subRight;
            editText.setText(newInput);
            editText.setSelection(topicTitle.length());
        }
    }

    private void setupTitleBar() {
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.screenshot_submit_title);
        // The left side is a back arrow with a title, and its click is handled like the system
        // back key.
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getResources().getString(R.string.screen_shot_shareshowtitle));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        titleBar.setRightImageViewResId(R.drawable.button_1);
        titleBar.setRightViewText("发布");
        View button1 = titleBar.getRightImageView();
        // The right view is resized to the dimension resources common_margin_170 by
        // common_margin_95 before it is used as the submit button.
        ViewGroup.LayoutParams params = button1.getLayoutParams();
        params.width = getResources().getDimensionPixelSize(R.dimen.common_margin_170);
        params.height = getResources().getDimensionPixelSize(R.dimen.common_margin_95);
        button1.setLayoutParams(params);
        submitButton = titleBar.getRightImageView();

        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String input = editText.getText().toString();
                // The statistics event is sent before validation, so rejected presses are counted
                // too.
                AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("SubmitPost", input);

                if (TextUtils.isEmpty(input)) {
                    Toast.makeText(getBaseContext(), "请填写评论!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Length is counted in UTF-16 chars, and 2 to 140 inclusive is accepted.
                if (input.length() < 2 || input.length() > 140) {
                    Toast.makeText(getBaseContext(), "评论字数范围2-140", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name part before ".jpg", or ".png" when there is no ".jpg", is split on "-".
                // The last piece must equal, ignoring case, the MD5 of the other pieces joined
                // with no separator plus the salt. Example: "a-b-H.jpg" gives info "a-b-H", pieces
                // a, b, H, and H is checked against md5("ab" + salt). A name that begins with the
                // extension gives pos 0 and is rejected.
                if (fileName != null) {
                    int pos = fileName.indexOf(".jpg");
                    if (pos < 0) {
                        pos = fileName.indexOf(".png");
                    }
                    String info = null;
                    if (pos > 0) {
                        info = fileName.substring(0, pos);
                    }
                    Log.i("ScreenShotSubmit", "infoStr " + info);
                    boolean valid = false;
                    if (info != null) {
                        // the last "-" part of the file name is the signature of the other parts
                        String[] parts = info.split("-");
                        if (parts != null) {
                            StringBuilder signBuilder = new StringBuilder();
                            String checkSum = parts[parts.length - 1];
                            for (int i = 0; i < parts.length - 1; ++i) {
                                signBuilder.append(parts[i]);
                            }
                            String signSalt = "56731256";
                            String sig = CryptoUtil.md5(signBuilder.toString() + signSalt);
                            Log.i("ScreenShotSubmit", "Sign " + sig + " " + fileName);
                            if (sig != null && sig.equalsIgnoreCase(checkSum)) {
                                valid = true;
                            }
                        }
                    }
                    if (valid) {
                        // Disabling before ensureLoggedIn blocks double submission; each result
                        // handler enables the button again.
                        submitButton.setEnabled(false);
                        ensureLoggedIn();
                        return;
                    }
                }
                // Reached when fileName is null, has no usable extension or fails the signature
                // check.
                Toast.makeText(getBaseContext(), "目前只支持发布最新版投屏神器的电视截图!", Toast.LENGTH_SHORT).show();
                return;
            }
        });

        // This runs during onCreate, so fileName and the preview are set before any click.
        // inSampleSize 8 decodes the preview at one eighth of each dimension, so a 1920x1080 image
        // becomes 240x135.
        File file = new File(filePath);
        if (file.exists()) {
            fileName = file.getName();
            ImageView pic = (ImageView) findViewById(R.id.screenshot_submit_pic);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            pic.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
        }
    }

    /**
     * A worker thread does the token lookup, the upload and the confirm request, and every UI
     * change is posted back with runOnUiThread. On code 0 the activity may navigate and then
     * finishes. Every other server code leaves the screen open with a message.
     */
    private void uploadScreenShot() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Account account = AccountHelper.getAccount(ScreenShotSubmitActivity.this.getBaseContext());
                // The "galaxy-fds" service token string is parsed by ExtendedAuthToken, and only
                // its authToken part becomes the SSO credential for the client.
                final String accessToken = AccountHelper.getServiceToken(ScreenShotSubmitActivity.this.getBaseContext(), "galaxy-fds");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "正在上传图片,请稍等", Toast.LENGTH_SHORT).show();
                    }
                });
                AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("PostSubmitted", "");
                String serviceToken = ExtendedAuthToken.parse(accessToken).authToken;
                FDSClientConfiguration config = new FDSClientConfiguration();
                Log.i("ScreenShotUpload", "SeviceToken received");
                config.setCredential(new SSOCredential(serviceToken, "YOUR_APP_ID"));

                GalaxyFDSClientImpl client = new GalaxyFDSClientImpl(config);
                File file = new File(filePath);

                // The object key is "ss" + the content MD5 + ".jpg", so uploading the same bytes
                // again maps to the same key.
                String md5 = computeMd5(file);
                try {
                    // The upload gets the fixed expiry from getExpiresTime through an ExpiresParam
                    // in the parameter list.
                    final ExpiresParam expiresParam = new ExpiresParam(getExpiresTime());
                    ArrayList params = new ArrayList();
                    params.add(expiresParam);
                    PutObjectResult result = client.putObject("mitv-assistant-screenshot", "ss" + md5 + ".jpg", file, params, new ProgressListener() {
                        @Override
                        public void onProgress(long l, long l1) {
                            Log.i("ScreenShotUpload", "Progess " + l + " " + l1);
                        }
                    });
                    // Registers the share with the account name, the CDN presigned URI of the
                    // uploaded object, the current comment text, the original file name and the
                    // MD5, and returns a result code.
                    final int code = ScreenShotDataRetriever.confirmShare(getBaseContext(), account.name, result.getCdnPresignedUri(), editText.getText().toString(), fileName, md5);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.setEnabled(true);
                            // Code 0 is success, 20 is reported as a sensitive-word rejection, 21
                            // as an unsupported screenshot source, and any other code is shown to
                            // the user as is.
                            if (code == 0) {
                                AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("PostSucceed", "已发布");
                                Toast.makeText(getBaseContext(), "发布成功，审核通过后就可以看到你发布的截图", Toast.LENGTH_SHORT).show();
                                Intent intent = getIntent();
                                String backActivityName = intent.getStringExtra("backActivityName");
                                boolean backToPrevious = intent.getBooleanExtra("backToPrevious", false);
                                // A backActivityName of "MiboxRCActivity" returns to that activity
                                // with CLEAR_TOP, and any other non-null name opens nothing. With
                                // no name and backToPrevious false, ScreenShotShowActivity is
                                // opened. In every case the activity then finishes.
                                if (backActivityName != null) {
                                    if (backActivityName.equals("MiboxRCActivity")) {
                                        Intent backIntent = new Intent(getBaseContext(), MiboxRCActivity.class);
                                        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(backIntent);
                                    }
                                } else if (!backToPrevious) {
                                    Intent acIntent = new Intent(getBaseContext(), ScreenShotShowActivity.class);
                                    acIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(acIntent);
                                }
                                finish();
                            } else if (code == 20) {
                                AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("PostFailed", "失败:敏感词");
                                String text = editText != null ? editText.getText().toString() : "";
                                AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("PostFailedDueToSesitiveWords", text);
                                Toast.makeText(getBaseContext(), "发布失败，内容包含敏感词，请重试", Toast.LENGTH_SHORT).show();
                            }
                            else if (code == 21) {
                                AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("PostFailed", "失败:黑名单");
                                Toast.makeText(getBaseContext(), "发布失败，暂不支持该来源的截图分享", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("PostFailed", "失败:" + code);
                                Toast.makeText(getBaseContext(), "发布失败，请重试，错误代码：" + code, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    Log.i("ScreenShotUpload", "url " + result.getCdnPresignedUri());
                } catch (GalaxyFDSClientException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.setEnabled(true);
                            AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("Post", "失败:上传失败");
                            Toast.makeText(getBaseContext(), "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * With an account already present the upload starts at once. Otherwise the login flow runs,
     * and its result bundle's KEY_BOOLEAN_RESULT decides between uploading and showing a login
     * failure. An exception from getResult is treated as a login failure.
     */
    private void ensureLoggedIn() {
        if (AccountHelper.getAccount(getBaseContext()) != null) {
            uploadScreenShot();
        } else {
            AccountHelper.loginAndNotify(activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle result = future.getResult();
                        boolean addAccountFinished = result.getBoolean(
                                AccountManager.KEY_BOOLEAN_RESULT);
                        if (addAccountFinished) {
                            // The button is enabled again here before the upload starts.
                            submitButton.setEnabled(true);
                            Log.d("ScreenShotSubmit", "Add account finished!");
                            uploadScreenShot();
                        } else {
                            Log.d("ScreenShotSubmit", "Add account failed or not finished!");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.setEnabled(true);
                                    AssistantStatistics.getInstance(ScreenShotSubmitActivity.this.getBaseContext()).reportScreenShotShow("Post", "失败:上传失败");
                                    Toast.makeText(getBaseContext(), "登陆失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitButton.setEnabled(true);
                                Toast.makeText(getBaseContext(), "登陆失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Streams the file in 1 KB chunks into an MD5 digest. It returns null when the path is not a
     * regular file or when reading fails. BigInteger with sign 1 treats the digest as positive,
     * and toString(16) gives lowercase hex without leading zero digits.
     */
    public static String computeMd5(File file) {
        String value = null;
        if (file.isFile()) {
            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try
            {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1)
                {
                    digest.update(buffer, 0, len);
                }
                in.close();

            } catch(Exception e){
                e.printStackTrace();
                return null;
            }
            BigInteger bigInt = new BigInteger(1, digest.digest());
            value = bigInt.toString(16);
        }
        return value;
    }

    /**
     * Parses a fixed far-future date with the pattern "dd-M-yyyy hh:mm:ss" in the default time
     * zone and returns its epoch milliseconds. The single "M" still accepts the two-digit month
     * "01". It returns 0 if parsing fails.
     */
    private long getExpiresTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        long ts = 0;
        String dateInString = "22-01-2135 10:20:56";
        try {
            Date date = sdf.parse(dateInString);
            ts = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }
}

/*
 * Builds the login form from a layout and is the only access point to its user, password and
 * captcha fields, its captcha image and its two buttons. Callers read input through the getters,
 * attach click actions, toggle the captcha row and mark fields with error messages. hasError
 * reports whether any field is still marked. Several setters first return a field to its normal
 * state, and release resets all three, so stale errors do not carry over.
 */
package com.fenrerex.assistant.tools.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrerex.assistant.tools.R;
import com.fenrerex.assistant.tools.page.ReleasablePage;
import com.fenrerex.assistant.tools.widget.RichEditText;

public class LoginView extends RelativeLayout implements ReleasablePage
 {
    private RichEditText userInput;
    private RichEditText passwordInput;
    private RichEditText captchaInput;
    private View loginButton;
    private View createButton;
    private ImageView captchaImage;

    public LoginView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.page_remotelogin_step1login, this);
        // The margin dimension is cast to int, dropping any fraction, and applied to the left and
        // right only.
        int dsp = (int) getResources().getDimension(R.dimen.tool_common_margin);
        setPadding(dsp, 0, dsp, 0);

        // Views are looked up once after inflation and cached for all the getters and setters
        // below.
        userInput = (RichEditText) findViewById(R.id.remote_login_user_edit);
        passwordInput = (RichEditText) findViewById(R.id.remote_login_password_edit);
        captchaInput = (RichEditText) findViewById(R.id.remote_login_captcha_edit);
        loginButton = findViewById(R.id.remote_login_signin);
        createButton = findViewById(R.id.remote_login_create);
        captchaImage = (ImageView) findViewById(R.id.remote_login_captcha_image);
    }

    /* Get */

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public String getUser() {
        return userInput.getText().toString();
    }

    public String getCaptcha() {
        return captchaInput.getText().toString();
    }

    /* Set */

    public void focusPassword() {
        passwordInput.requestFocus();
    }

    public void focusUser() {
        userInput.requestFocus();
    }

    public void setUser(String user) {
        Log.i("RichEditText", "set normal in setuser");
        // Resetting to normal first clears any error shown for the previous user before the new
        // text is set.
        userInput.setNormal();
        userInput.setText(user);
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the captcha row keeps its space and the layout
     * does not shift. The captcha field is reset to normal in both branches.
     */
    public void setCaptchaVisible(boolean show) {
        Log.i("RichEditText", "set normal in showCaptcha");
        captchaInput.setNormal();
        if (show) {
            if(captchaInput.getVisibility() != View.VISIBLE){
                captchaInput.setVisibility(View.VISIBLE);
            }
            View captchaImageView = findViewById(R.id.remote_login_captcha_image);
            if(captchaImageView.getVisibility() != View.VISIBLE){
                captchaImageView.setVisibility(View.VISIBLE);
            }
            // With the captcha shown, the keyboard action on the password field moves on to the
            // captcha field instead of finishing.
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            if(captchaInput.getVisibility() == View.VISIBLE){
                captchaInput.setVisibility(View.INVISIBLE);
            }
            View captchaImageView = findViewById(R.id.remote_login_captcha_image);
            if(captchaImageView.getVisibility() == View.VISIBLE){
                captchaImageView.setVisibility(View.INVISIBLE);
            }
            // Without a captcha the password is the last field, so its keyboard action becomes
            // done.
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    public void setCaptchaImage(Bitmap bitmap) {
        captchaImage.setImageBitmap(bitmap);
    }

    public void setCaptchaImage(int resdId) {
        captchaImage.setImageResource(resdId);
    }

    public void setCaptchaClickAction(OnClickListener listener) {
        captchaImage.setOnClickListener(listener);
    }

    public void setCreateBtnAction(OnClickListener listener) {
        createButton.setOnClickListener(listener);
    }

    public void setLoginBtnAction(OnClickListener listener) {
        loginButton.setOnClickListener(listener);
    }

    public void setUserError(String errorMsg) {
        // The message is set before showError so the error state displays it.
        userInput.setErrorText(errorMsg);
        userInput.showError();
    }

    public void setPasswordError(String errorMsg) {
        passwordInput.setErrorText(errorMsg);
        passwordInput.showError();
    }

    public void setCaptchaError(String errorMsg) {
        captchaInput.setErrorText(errorMsg);
        captchaInput.showError();
    }

    /* Query*/

    public boolean hasError() {
        // True when at least one of the three fields reports an error state.
        boolean hasError = captchaInput.isErrorState() || passwordInput.isErrorState() || userInput.isErrorState();
        return hasError;
    }

    /* Implements interface ReleasablePage */

    @Override
    public void release() {
        Log.i("RichEditText", "set normal in clearData");
        // Resets all three fields so a reused page starts without error marks.
        captchaInput.setNormal();
        passwordInput.setNormal();
        userInput.setNormal();
    }
}

/*
 * Provides a phone-number login screen on top of BaseLoginFragment: it inflates one of two layouts
 * depending on showSkipLogin, hides the shared account field in favour of a region-code button
 * plus a number field, and routes clicks through onClick. onViewCreated restores a saved region
 * and number, then updateCountryCode resolves countryInfo, which login later uses to format the
 * typed number before performLogin. The region button opens an area-code picker whose result
 * returns through onActivityResult and refreshes countryInfo. The login, other-ways and register
 * actions all go through runIfAgreed, and the license checkbox enables or disables those three
 * buttons together.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.config.TextKeys;
import com.xiaomi.passport.utils.FragmentNavigator;
import com.xiaomi.passport.utils.PhoneNumberUtils;
import com.xiaomi.passport.widget.ChooserDialog;

import java.util.Locale;

public class PhoneLoginFragment extends BaseLoginFragment {

    /**
     * Request code that onActivityResult matches to recognise the area-code picker's result.
     */
    private static final int REQ_PHONE_REGION_CODE = 4096;

    private TextView otherWaysView;
    private Button regButton;

    /**
     * Set by updateCountryCode; login formats the number only while this is non-null.
     */
    private PhoneNumberUtils.CountryInfo countryInfo;

    private TextView skipLoginButton;

    private TextView regPrompt;
    private TextView regViaSmsAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The skip button may not exist in the chosen layout, so it is null-checked below before
        // use.
        View accountFrag = inflater.inflate(
                showSkipLogin ? R.layout.passport_miui_provision_phone_account_login : R.layout.passport_phone_account_login,
                container, false);

        loginPrompt = (TextView) accountFrag.findViewById(R.id.login_prompt);

        skipLoginButton = (TextView) accountFrag.findViewById(R.id.btn_skip_login);
        if (skipLoginButton != null) {
            skipLoginButton.setVisibility(showSkipLogin ? View.VISIBLE : View.GONE);
            skipLoginButton.setOnClickListener(this);
        }

        // The license box is optional as well; bindLicenseCheckBox does nothing when it is null.
        bindLicenseCheckBox((CheckBox) accountFrag.findViewById(R.id.license));

        accountNameEdit = (PassportGroupEditText) accountFrag.findViewById(R.id.et_account_name);
        // The inherited single account field is hidden because this screen collects the number
        // through the region-plus-number area shown next.
        accountNameEdit.setVisibility(View.GONE);

        phoneAccountNameArea = accountFrag.findViewById(R.id.phone_account_name_area);
        phoneAccountNameArea.setVisibility(View.VISIBLE);
        phoneRegionIso = (TextView) accountFrag.findViewById(R.id.phone_region_iso);
        phoneRegionIso.setOnClickListener(this);

        phoneAccountName = (EditText) accountFrag.findViewById(R.id.phone_account_name);

        passwordEdit = (PassportGroupEditText) accountFrag.findViewById(R.id.et_account_password);
        passwordEdit.setStyle(PassportGroupEditText.Style.LastItem);

        captchaEdit = (PassportGroupEditText) accountFrag.findViewById(R.id.et_captcha_code);
        captchaEdit.setStyle(PassportGroupEditText.Style.SingleItem);
        captchaImage = (ImageView) accountFrag.findViewById(R.id.et_captcha_image);
        captchaImage.setOnClickListener(this);
        captchaArea = accountFrag.findViewById(R.id.et_captcha_area);

        showPasswordImg = (ImageView) accountFrag.findViewById(R.id.show_password_img);
        showPasswordImg.setOnClickListener(this);
        // Applies the inherited showPassword flag now that the password toggle image is bound.
        setPasswordShown(showPassword);

        loginButton = (Button) accountFrag.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        otherWaysView = (TextView) accountFrag.findViewById(R.id.login_by_other_ways);
        otherWaysView.setOnClickListener(this);

        forgotPwdView = (TextView) accountFrag.findViewById(R.id.forgot_pwd);
        forgotPwdView.setOnClickListener(this);

        regPrompt = (TextView) accountFrag.findViewById(R.id.reg_prompt);
        regViaSmsAlert = (TextView) accountFrag.findViewById(R.id.reg_via_sms_alert);
        regButton = (Button) accountFrag.findViewById(R.id.btn_reg);
        regButton.setOnClickListener(this);

        return accountFrag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();

        // Initialised before updateCountryCode below looks regions up through PhoneNumberUtils.
        PhoneNumberUtils.init(getActivity().getApplicationContext());

        String countryIso = savedCountryIso();
        String phone = savedPhone();

        // The saved region and number are restored only as a pair; if either is empty, the
        // inherited countryIso stays and the number field is untouched. The cursor is placed after
        // the last digit.
        if (!TextUtils.isEmpty(countryIso) && !TextUtils.isEmpty(phone)) {
            this.countryIso = countryIso;
            phoneAccountName.setText(phone);
            phoneAccountName.setSelection(phone.length());
        }

        // Runs even without saved data, so the region button shows a calling code from the start;
        // an empty countryIso falls back to the China region.
        updateCountryCode(this.countryIso);
    }

    @Override
    protected void setupRegisterViews() {
        super.setupRegisterViews();

        setTextForKey(regPrompt, TextKeys.TextKey.REGISTER_PROMPT, false);
        // The SMS alert text is set only when registration is available; otherwise the alert is
        // hidden.
        if (isRegisterAvailable()) {
            setTextForKey(regViaSmsAlert, TextKeys.TextKey.REGISTER_SMS_ALERT, true);
            loginCallbackRegistry.addCallback(new LoginCallback() {});
        } else {
            regViaSmsAlert.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the area-code picker is used; a cancelled pick keeps the current
        // region and countryInfo.
        if  (requestCode == REQ_PHONE_REGION_CODE && Activity.RESULT_OK == resultCode) {
            // The picker returns the region under "country_iso"; updateCountryCode falls back to
            // China if it is empty or unknown.
            countryIso = data.getStringExtra("country_iso");
            updateCountryCode(countryIso);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity; any view not handled here, such as the login, captcha or
        // password toggle, goes to the base onClick.
        if (v == otherWaysView) {
            trackEvent("phone_login_click_use_other_ways_btn");
            runIfAgreed(new Runnable() {

                @Override
                public void run() {
                    openOtherLoginWays();
                }
            });
        } else if (v == regButton) {
            runIfAgreed(new Runnable() {

                @Override
                public void run() {
                    showRegisterDialog();
                }
            });
        } else if (v == phoneRegionIso) {
            // The picker is limited to this app's package and told whether the skip option is
            // showing.
            Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_AREA_CODE");
            intent.putExtra("extra_show_skip_login", showSkipLogin);
            intent.setPackage(getActivity().getPackageName());
            startActivityForResult(intent, REQ_PHONE_REGION_CODE);
        } else if (v == skipLoginButton) {
            skipLogin();
        } else {
            super.onClick(v);
        }
    }

    private void openOtherLoginWays() {
        // The new fragment gets this fragment's arguments with "login_except_phone" set to true,
        // and shares loginCallbackRegistry so its results reach the same callbacks.
        BaseLoginFragment fragment = new BaseLoginFragment(); // plain login fragment with phone login excluded
        Bundle args = getArguments();
        args.putBoolean("login_except_phone", true);
        fragment.setArguments(args);
        fragment.setCallbackRegistry(loginCallbackRegistry);
        FragmentNavigator.addFragment(getActivity(), fragment, false);
    }

    @Override
    protected void login() {
        // Validation runs in order: empty number, number formatting, empty password, then captcha.
        // The first failure sets an error on that field and stops, and performLogin runs only
        // after all pass and runIfAgreed lets it through.
        String account = phoneAccountName.getText().toString();
        if (TextUtils.isEmpty(account)) {
            phoneAccountName.setError(getString(R.string.passport_error_empty_username));
        } else {
            if (countryInfo != null) {
                // An empty result from formatPhoneNumber is treated as a number that is invalid
                // for the selected region.
                account = PhoneNumberUtils.formatPhoneNumber(account, countryInfo);
                if (TextUtils.isEmpty(account)) {
                    phoneAccountName.setError(getString(R.string.passport_error_invalid_phone_num));
                    return;
                }
            }

            final String phone = account;
            final String password = passwordEdit.getText().toString();
            if (TextUtils.isEmpty(password)) {
                passwordEdit.setError(getString(R.string.passport_error_empty_pwd));
            } else {
                final String captchaCode;
                // A captcha is required only while its area is visible; otherwise null is passed
                // to performLogin.
                if (captchaArea.getVisibility() == View.VISIBLE) {
                    captchaCode = captchaEdit.getText().toString();
                    if (TextUtils.isEmpty(captchaCode)) {
                        captchaEdit.setError(getString(R.string.passport_error_empty_captcha_code));
                        return;
                    }
                } else {
                    captchaCode = null;
                }
                runIfAgreed(new Runnable() {

                    @Override
                    public void run() {
                        performLogin(phone, password, captchaCode, serviceId, callbackTag);
                    }
                });
            }
        }
    }

    /**
     * With a present checkbox, checking or unchecking it enables or disables login, other ways and
     * register together.
     */
    private void bindLicenseCheckBox(CheckBox checkBox) {
        if (checkBox != null) {
            FragmentNavigator.bindLicense(getActivity(), checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loginButton.setEnabled(isChecked);
                    otherWaysView.setEnabled(isChecked);
                    regButton.setEnabled(isChecked);
                }
            });
        }
    }

    private void updateCountryCode(String countryIso) {
        // Example: an empty countryIso looks up Locale.CHINA.getCountry(), which is "CN"; if a
        // non-empty code finds nothing, the second lookup falls back to "CN" as well.
        countryInfo = PhoneNumberUtils.getCountryInfo(TextUtils.isEmpty(countryIso) ? Locale.CHINA.getCountry() : countryIso);
        if (countryInfo == null) {
            countryInfo = PhoneNumberUtils.getCountryInfo(Locale.CHINA.getCountry());
        }
        // setTextDirection and setTextAlignment need API 17; forcing left-to-right keeps the "+"
        // before the digits in right-to-left locales.
        if (Build.VERSION.SDK_INT >= 17) {
            phoneRegionIso.setTextDirection(View.TEXT_DIRECTION_LTR);
            phoneRegionIso.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        // Example: a callingCode of 86 displays as "+86".
        phoneRegionIso.setText("+" + countryInfo.callingCode);
    }

    private void showRegisterDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.passport_reg_by_other_ways_dialog, null);
        final ChooserDialog dialog = new ChooserDialog.ChooserDialogBuilder(
                getActivity()).setTitle(R.string.passport_select_reg_ways_title)
                .setView(view).create();

        final Button btnUpLinkSlot1 = (Button) view.findViewById(R.id.reg_by_slot1);
        final Button btnUpLinkSlot2 = (Button) view.findViewById(R.id.reg_by_slot2);
        // The slot buttons follow the upLinkSlots count: one slot shows only the first button with
        // the up-link label, two slots label each button per slot, and any other count, including
        // null, throws IllegalStateException. When registration is unavailable, both buttons are
        // hidden.
        if (isRegisterAvailable()) {
            if (upLinkSlots != null && upLinkSlots.length == 1) { // one sim card
                btnUpLinkSlot1.setText(R.string.passport_uplink_reg);
                btnUpLinkSlot2.setVisibility(View.GONE);
                setTextForKey(btnUpLinkSlot1, TextKeys.TextKey.UP_LINK_REGISTER_BUTTON, true);
            } else if (upLinkSlots != null && upLinkSlots.length == 2) {
                setTextForKey(btnUpLinkSlot1, TextKeys.TextKey.UP_LINK_SLOT1_REGISTER_BUTTON, true);
                setTextForKey(btnUpLinkSlot2, TextKeys.TextKey.UP_LINK_SLOT2_REGISTER_BUTTON, true);
            } else { // this should not happen!
                throw new IllegalStateException("this should not happen!");
            }
        } else {
            btnUpLinkSlot1.setVisibility(View.GONE);
            btnUpLinkSlot2.setVisibility(View.GONE);
        }
        // Each slot button reads its own index of upLinkSlots, so a click starts registration on
        // that slot and then closes the dialog.
        btnUpLinkSlot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpLinkRegister(upLinkSlots[0]);
                dialog.dismiss();
            }
        });

        btnUpLinkSlot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpLinkRegister(upLinkSlots[1]);
                dialog.dismiss();
            }
        });

        // Down-link registration through another phone records the click before opening the phone
        // register flow, then closes the dialog.
        Button regByOtherPhone = (Button) view.findViewById(R.id.reg_by_other_phone);
        setTextForKey(regByOtherPhone, TextKeys.TextKey.DOWN_LINK_REGISTER_BUTTON, true);
        regByOtherPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordClick("click_downLink_reg_btn", false);
                openPhoneRegister();
                dialog.dismiss();
            }
        });

        // The email option is always offered, whether or not up-link registration is available.
        view.findViewById(R.id.reg_by_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailRegister();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void openEmailRegister() {
        trackPageView("visit_email_reg_page");
        trackClick("click_reg_btn");
        // The intent carries all of this fragment's arguments plus the EMAIL_REG ordinal as the
        // register type, and is limited to this app's package.
        Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
        intent.putExtras(getArguments());
        intent.putExtra("register_type_index", RegisterType.EMAIL_REG.ordinal());
        intent.setPackage(getActivity().getPackageName());
        // Request code 16 has no branch in this class's onActivityResult, so any handling of it
        // rests with the super call there.
        startActivityForResult(intent, 16);
    }

    @Override
    protected boolean supportsSkip() {
        // Returns true for this fragment, matching the skip button it can show in the provision
        // layout.
        return true;
    }

}

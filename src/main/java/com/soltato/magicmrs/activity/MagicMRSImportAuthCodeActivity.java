/*
 * Collects an eight-character auth code, typed into two fields, and hands it to a MagicMRSProcess
 * of the import-by-auth-code type. onCreate reads the intent extras (outData, screenFlag, and an
 * optional HTML title and message), links the two fields with focus-moving text watchers, and sets
 * up the confirm and back handlers. Confirm joins the two fields and shows an alert unless the
 * total length is exactly eight. Otherwise it passes the code to a worker created on first use and
 * clears both fields. Back, by button or system key, reports a user-cancel result through
 * MagicMRS.mThirdCallback and finishes, and onDestroy asks any worker to dismiss its progress
 * display.
 */
package com.soltato.magicmrs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltato.magicmrs.MRSCertificate;
import com.soltato.magicmrs.MagicMRS;
import com.soltato.magicmrs.MagicMRSProcess;
import com.soltato.magicmrs.MagicMRSResult;
import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.etc.ResourceLookup;

public class MagicMRSImportAuthCodeActivity extends Activity {

    private Button backButton, confirmButton;
    private EditText firstCodeField, secondCodeField;
    private int retryCount = 0;
    private String authCode = null;
    private String outData = null;
    private MagicMRSResult result = null;
    private Context context = null;
    private MRSCertificate certificate = null;
    private boolean pending = false;
    private Handler handler = null;
    private String label = null;
    private boolean enabled = false;
    private String extra = null;
    MagicMRSProcess authWorker = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        handler = new Handler();

        // Layout and view IDs are resolved by name at runtime through ResourceLookup, so each
        // string here must match a resource name exactly.
        setContentView(ResourceLookup.findLayout(context, "activity_import_authcode"));

        certificate = new MRSCertificate();

        firstCodeField = findViewById(ResourceLookup.findId(context, "authcode_first"));
        secondCodeField = findViewById(ResourceLookup.findId(context, "authcode_second"));

        confirmButton = findViewById(ResourceLookup.findId(context, "import_authcode_ok_btn"));
        backButton = findViewById(ResourceLookup.findId(context, "backbtn"));

        TextView txtTitle = findViewById(ResourceLookup.findId(context, "import_authcode_title"));
        TextView txtDesc = findViewById(ResourceLookup.findId(context, "import_auth_message"));

        firstCodeField.requestFocus();

        result = new MagicMRSResult();

        // outData is not read here; it is only passed on to the worker. screenFlag, when true,
        // keeps the screen on while this activity is visible.
        Intent intent = getIntent();
        outData = intent.getStringExtra("outData");
        boolean screenFlag = intent.getBooleanExtra("screenFlag", false);
        String title = intent.getStringExtra("title_auth");
        String contents = intent.getStringExtra("contents_auth");

        // Title and message are both optional and rendered as HTML; when an extra is absent the
        // layout's own text stays in place.
        if (title != null) {
            txtTitle.setText(Html.fromHtml(title));
        }
        if (contents != null) {
            txtDesc.setText(Html.fromHtml(contents));
        }
        
        if(screenFlag){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.setErrorCode(MagicMRSConfig.MAGICMRS_USER_CANCEL);
                result.setErrorDescription("MAGICMRS USER CANCEL");
                // The third callback argument is null because a cancel carries no payload;
                // onBackPressed sends the same result, so both exits look identical to the caller.
                MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, result, null);
                finish();
            }
        });

        firstCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Once the first field holds four characters, focus moves to the second, so eight
                // characters typed straight through split as "1234" and "5678".
                if (firstCodeField.length() == 4) {
                    secondCodeField.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        secondCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Emptying the second field sends focus back to the first, so backspacing
                // continues across the split.
                if (secondCodeField.length() == 0) {
                    firstCodeField.requestFocus();
                }

                // At four characters in the second field the code is complete, so the soft
                // keyboard is hidden.
                if (secondCodeField.length() == 4) {
                    InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.hideSoftInputFromWindow(secondCodeField.getWindowToken(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check rejects any total other than eight, including empty input:
                // "1234" plus "567" gives seven and shows the alert, while "1234" plus "5678"
                // passes.
                authCode = firstCodeField.getText().toString() + secondCodeField.getText().toString();
                if (authCode == null || authCode.equals("") || authCode.length() != 8) {
                    // A dialog needs a live activity window, so no alert is built once the
                    // activity is finishing.
                    if (!isFinishing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Built inside the posted Runnable, so the dialog appears on the
                                // main thread after the click handler returns.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                                dialog.setMessage(getResources().getString(ResourceLookup.findString(context, "str_alert_error_message_not_input_authcode")));
                                // Not cancelable, so only the positive button closes the alert.
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        });
                    }
                } else {
                    // The worker is created on the first valid confirm and reused after that; each
                    // confirm overwrites its authCode before start().
                    if (authWorker == null) {
                        authWorker = new MagicMRSProcess(MagicMRSImportAuthCodeActivity.this, MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, outData, false);
                    }
                    authWorker.authCode = authCode;
                    authWorker.start();

                    // Both fields are cleared right after start(), so a retry means typing the
                    // whole code again.
                    firstCodeField.setText("");
                    secondCodeField.setText("");
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Mirrors the back button so the system back key also reports a cancel instead of closing
        // silently.
        result.setErrorCode(MagicMRSConfig.MAGICMRS_USER_CANCEL);
        result.setErrorDescription("MAGICMRS USER CANCEL");
        MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, result, null);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // authWorker stays null if no confirm ever passed validation, so there is no progress
        // display to dismiss.
        if (authWorker != null) {
            authWorker.dismissProgress();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Starts a ZXing scan through MagicMRSQRCodeCustomActivity as soon as it is created and routes the
 * outcome in onActivityResult. Result code 99999 is the value the capture screen sets when the
 * user chooses auth-code import. That result forwards outData, screenFlag and the auth-specific
 * title and message to MagicMRSImportAuthCodeActivity, then finishes. Otherwise the scanned text
 * goes to a MagicMRSProcess of the QR-code import type. A cancelled scan, or a result the
 * integrator does not recognise, is reported through MagicMRS.mThirdCallback with a cancel or
 * read-fail code. The worker's progress is dismissed on both pause and destroy.
 */
package com.soltato.magicmrs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.soltato.magicmrs.MagicMRS;
import com.soltato.magicmrs.MagicMRSProcess;
import com.soltato.magicmrs.MagicMRSResult;
import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.etc.ResourceLookup;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MagicMRSImportQRCodeActivity extends Activity {

    private int retries = 0;
    private IntentIntegrator qrIntegrator;
    private String outData = null;
    private MagicMRSResult result = null;
    private boolean screenFlag = false;
    private Context context = null;
    private Handler handler = null;
    private boolean paused = false;
    private String scanData = null;
    private String title = null;
    private String contents = null;
    private String titleAuth = null;
    private String contentsAuth = null;
    private MagicMRSProcess authWorker = null;
    private boolean dismissed = false;
    private String pendingText = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        Intent intent = getIntent();
        outData = intent.getStringExtra("outData");
        // title and contents are shown on the capture screen; title_auth and contents_auth are
        // kept only to hand on if the user switches to the auth-code screen.
        screenFlag = intent.getBooleanExtra("screenFlag", false);
        title = intent.getStringExtra("title");
        contents = intent.getStringExtra("contents");
        titleAuth = intent.getStringExtra("title_auth");
        contentsAuth = intent.getStringExtra("contents_auth");

        setContentView(ResourceLookup.findLayout(context, "activity_import_qrcode"));

        handler = new Handler();

        result = new MagicMRSResult();
        
        if(screenFlag){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The integrator launches the custom capture activity instead of the library default;
        // extras added here arrive in that activity's intent, where it reads title and contents.
        qrIntegrator = new IntentIntegrator(MagicMRSImportQRCodeActivity.this);
        qrIntegrator.setCaptureActivity(MagicMRSQRCodeCustomActivity.class);
        qrIntegrator.setPrompt("QR코드를 스캔하세요.");
        qrIntegrator.setBeepEnabled(false);
        qrIntegrator.setOrientationLocked(false);
        if (title != null) {
            qrIntegrator.addExtra("title", title);
        }
        if (contents != null) {
            qrIntegrator.addExtra("contents", contents);
        }
        // The scan is started for a result, so its outcome comes back through onActivityResult
        // below.
        qrIntegrator.initiateScan();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 99999 is checked before any parsing because it is not a scan result; it must match the
        // code set by the capture screen's import-auth button.
        if (resultCode == 99999) {
            Intent viewIntent = new Intent(context, MagicMRSImportAuthCodeActivity.class);
            viewIntent.putExtra("outData", outData);
            viewIntent.putExtra("screenFlag", screenFlag);

            if (titleAuth != null) {
                viewIntent.putExtra("title_auth", titleAuth);
            }
            if (contentsAuth != null) {
                viewIntent.putExtra("contents_auth", contentsAuth);
            }

            // Finishing here means this activity is already gone when the auth-code screen closes,
            // and the auth-code screen then reports its own result.
            context.startActivity(viewIntent);
            finish();
        } else {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanningResult != null) {

                // Null contents mean the capture screen closed without a barcode, as its back
                // button does when it finishes with no result set, so this counts as a user
                // cancel.
                if(scanningResult.getContents() == null){
                    result.setErrorCode(MagicMRSConfig.MAGICMRS_USER_CANCEL);
                    result.setErrorDescription("MAGICMRS USER CANCEL");

                    MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);
                    finish();

                } else {
                    String barcodeContent = scanningResult.getContents();
                    
                    if (barcodeContent == null) {
                        result.setErrorCode(MagicMRSConfig.MAGICMRS_QRCODE_READ_FAIL);
                        result.setErrorDescription("MAGICMRS QRCODE READ FAIL");
                        MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);

                        finish();
                    }

                    // Created on the first successful scan; the scanned text goes into the
                    // worker's authCode field, the same field the auth-code screen fills with
                    // typed input.
                    if (authWorker == null) {
                        authWorker = new MagicMRSProcess(MagicMRSImportQRCodeActivity.this, MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, outData, false);
                    }
                    authWorker.authCode = barcodeContent;
                    authWorker.start();
                }
            } else {
                // Reached when parseActivityResult returns null for a request code that does not
                // belong to the integrator; it is reported as a read failure.
                result.setErrorCode(MagicMRSConfig.MAGICMRS_QRCODE_READ_FAIL);
                result.setErrorDescription("MAGICMRS QRCODE READ FAIL");
                MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);

                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (authWorker != null) {
            authWorker.dismissProgress();
        }
    }

    @Override
    protected void onResume() {
        // Passing 0 and 0 turns off the transition animation.
        overridePendingTransition(0, 0);//전환 애니매이션 안보이게 없앰
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismissing progress on pause as well as on destroy keeps a progress display from staying
        // on screen after the activity leaves the foreground.
        super.onPause();

        if (authWorker != null) {
            authWorker.dismissProgress();
        }
    }
}

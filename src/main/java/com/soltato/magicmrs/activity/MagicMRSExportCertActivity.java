package com.soltato.magicmrs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltato.magicmrs.MRSDisplayInfo;
import com.soltato.magicmrs.MagicMRS;
import com.soltato.magicmrs.MagicMRSExportCallback;
import com.soltato.magicmrs.MagicMRSProcess;
import com.soltato.magicmrs.MagicMRSResult;
import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.etc.ResourceLookup;

/**
 * Default export screen. It runs a MagicMRSProcess under operation 1 and shows the auth code, the
 * QR image and the remaining session time. The process reports the end (success, session timeout,
 * errors) through MagicMRS.mThirdCallback and closes this screen; back reports a user cancel.
 */
public class MagicMRSExportCertActivity extends Activity {

    private Button backButton;
    private TextView authCodeView, remainTimeView;
    private ImageView qrImageView;
    private MagicMRSResult result = null;
    private Context context = null;
    private Handler handler = null;
    private int remainTime = 0;
    MagicMRSProcess exportWorker = null;

    /**
     * Shows the remaining time as mm:ss and counts it down by the second until it reaches zero.
     */
    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            remainTimeView.setText(String.format("%02d:%02d", remainTime / 60, remainTime % 60));
            if (remainTime > 0) {
                remainTime--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        handler = new Handler();

        setContentView(ResourceLookup.findLayout(context, "activity_export_cert"));

        backButton = findViewById(ResourceLookup.findId(context, "backbtn"));
        authCodeView = findViewById(ResourceLookup.findId(context, "export_authcode"));
        qrImageView = findViewById(ResourceLookup.findId(context, "export_qrcode"));
        remainTimeView = findViewById(ResourceLookup.findId(context, "export_remain_time"));
        TextView txtTitle = findViewById(ResourceLookup.findId(context, "export_cert_title"));
        TextView txtDesc = findViewById(ResourceLookup.findId(context, "export_cert_message"));

        result = new MagicMRSResult();

        Intent intent = getIntent();
        String outData = intent.getStringExtra("outData");
        boolean screenFlag = intent.getBooleanExtra("screenFlag", false);
        String title = intent.getStringExtra("title");
        String contents = intent.getStringExtra("contents");

        // Title and description are optional extras; without them the layout's own text stays.
        if (title != null) {
            txtTitle.setText(Html.fromHtml(title));
        }
        if (contents != null) {
            txtDesc.setText(Html.fromHtml(contents));
        }

        if (screenFlag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        exportWorker = new MagicMRSProcess(MagicMRSExportCertActivity.this, MagicMRSConfig.MAGICMRS_TYPE_EXPORT, outData, false);
        // Called from the network thread once the relay has opened the export session.
        exportWorker.resultCallback = new MagicMRSExportCallback() {
            @Override
            public void onMrsExCertViewInfo(final MRSDisplayInfo mrsDisplayInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        authCodeView.setText(mrsDisplayInfo.getAuthCode());
                        if (mrsDisplayInfo.getQRImage() != null) {
                            // The QR image comes at its smallest size; it is scaled up without
                            // smoothing so that its modules keep sharp edges.
                            BitmapDrawable qrImage = new BitmapDrawable(getResources(), mrsDisplayInfo.getQRImage());
                            qrImage.setFilterBitmap(false);
                            qrImageView.setImageDrawable(qrImage);
                        }
                        remainTime = mrsDisplayInfo.getSessionTime();
                        handler.removeCallbacks(countDown);
                        countDown.run();
                    }
                });
            }
        };
        exportWorker.start();
    }

    /**
     * Back (the key or the layout's button) drops the relay connection and reports a user cancel
     * under operation 1, as the import screens do under theirs.
     */
    @Override
    public void onBackPressed() {
        result.setErrorCode(MagicMRSConfig.MAGICMRS_USER_CANCEL);
        result.setErrorDescription("MAGICMRS USER CANCEL");
        exportWorker.cancel();
        MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(countDown);
        if (exportWorker != null) {
            exportWorker.dismissProgress();
        }
    }
}

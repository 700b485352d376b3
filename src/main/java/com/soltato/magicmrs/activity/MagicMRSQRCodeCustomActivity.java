/*
 * Hosts the camera barcode view as the capture screen that the integrator launches, with
 * CaptureManager handling decoding and receiving each lifecycle event. Back, by button or system
 * key, finishes without setting a result, and the launcher reads that as a cancel. The import-auth
 * button finishes with result code 99999 so the launcher opens the auth-code screen. An optional
 * HTML title and message come from intent extras.
 */
package com.soltato.magicmrs.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.soltato.magicmrs.MagicMRSResult;
import com.soltato.magicmrs.etc.ResourceLookup;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class MagicMRSQRCodeCustomActivity extends Activity {

	private DecoratedBarcodeView barcodeView;
	
	private CaptureManager captureManager;
	
	private Button backButton = null;
	private Button importAuthButton = null;
	
	private MagicMRSResult result = null;
	
	private Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		
		setContentView(ResourceLookup.findLayout(context,"activity_import_qrcode"));
		backButton = findViewById(ResourceLookup.findId(context,"backbtn"));
		importAuthButton = findViewById(ResourceLookup.findId(context,"import_auth_btn"));
		
		barcodeView = findViewById(ResourceLookup.findId(context,"zxing_barcode_scanner"));
		
		result = new MagicMRSResult();
		
		captureManager = new CaptureManager(this, barcodeView);
        // initializeFromIntent applies the scan options the integrator put in the intent, and
        // decode() starts a single decode whose hit CaptureManager returns to the launcher.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();


		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		importAuthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // This code must equal the 99999 checked in
                // MagicMRSImportQRCodeActivity.onActivityResult, or the switch to auth-code entry
                // never happens.
                setResult(99999);
                finish();
			}
		});
		
		TextView txtTitle = findViewById(ResourceLookup.findId(context, "import_qrcode_title"));
        TextView txtDesc = findViewById(ResourceLookup.findId(context, "import_qr_message"));
        // Title and message are optional and rendered as HTML; without them the layout's own text
        // is shown.
        if(getIntent().getStringExtra("title") != null){
        	txtTitle.setText(Html.fromHtml(getIntent().getStringExtra("title")));
        }
        if(getIntent().getStringExtra("contents") != null){
        	txtDesc.setText(Html.fromHtml(getIntent().getStringExtra("contents")));
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume, onPause and onDestroy are each forwarded so CaptureManager can start and stop
		// the camera along with the activity.
		captureManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		captureManager.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		captureManager.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Finishing without setResult leaves no scan contents, which the launcher reports as a
		// user cancel.
		finish();
	}
	
	
}

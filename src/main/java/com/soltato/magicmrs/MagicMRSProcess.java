/*
 * Runs a two-step exchange with a relay server. An init request's response is parsed by
 * MagicMRS.mMagicMRSV2 into MagicMRS.mrsDisplayInfo, and a finish request is then built from that
 * result. Each request runs on its own worker thread through NetworkClient.RequestTask, and its
 * callback passes results to the CallbackDispatcher as result codes, with a certificate on import
 * success. The static inProgress flag marks an import still under way, so a later start() sends
 * only the finish request with the current authCode. Unless hideUi is set, a progress dialog,
 * alert dialogs and closing the hosting Activity go with each outcome.
 */
package com.soltato.magicmrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.soltato.magicmrs.network.NetworkClient;
import com.soltato.magicmrs.network.NetworkClient.RequestTask;
import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.etc.ResourceLookup;
import com.soltato.magicmrs.network.ResultCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * MagicMRS 프로세스를 제어하는 메소드를 선언한 클래스이다.
 *
 */
public final class MagicMRSProcess {
	/**
	 * The context is cast to Activity when requests are built and, with UI shown, when alerts
	 * appear or the screen is closed, so callers are expected to pass an Activity.
	 */
	private Context context = null;
	private String data = null;
	private CallbackDispatcher dispatcher = null;
	/**
	 * Both worker threads are kept so cancel() can interrupt whichever is still running.
	 */
	private Thread sendThread;
	private Thread finishThread = null;
	/**
	 * Filled from the init response and passed to the finish request as its read-timeout flag; the
	 * init request passes 0, which sets a 10 s read timeout, while any nonzero sessionTime leaves
	 * the read timeout unset.
	 */
	private int sessionTime = 0;
	private boolean hideUi = false;
	private Activity activity = null;
	/**
	 * Optional; for export it receives the display info, QR bitmap included, before the finish
	 * request is sent.
	 */
	public MagicMRSExportCallback resultCallback = null;
	private int mrsType = 0;
	/**
	 * Read when building a finish request for either import type, including a re-send through
	 * start() while an import is in progress.
	 */
	public String authCode = null;
	private ProgressDialog progressDialog = null;
	/**
	 * 진행중 인지 여부
	 */
	public static boolean inProgress = false;

	/**
	 * 클라이언트 QR 이미지 넓이
	 */
	int qrWidth = 0;

	/**
	 * 클라이언트 QR 이미지 높이
	 */
	int qrHeight = 0;

	/**
	 * 생성자
	 * @param context Context
	 * @param mrsType mrsType
	 * @param requestData String 요청 데이터
	 * @param hideUi boolean
	 */
	public MagicMRSProcess(Context context, int mrsType, String requestData, boolean hideUi) {
		this.context = context;
		this.data = requestData;
		this.hideUi = hideUi;
		this.mrsType = mrsType;

		dispatcher = new CallbackDispatcher(this.context,mrsType);

		try {
			// With hideUi no dialog is created, and dismissProgress() then finds progressDialog
			// null and does nothing; any failure showing it is ignored so construction still
			// completes.
			if(!this.hideUi) {
				progressDialog = ProgressDialog.show(this.context, "", this.context.getResources().getString(ResourceLookup.findString(this.context, "str_alert_message")), true, false);
			}
		} catch(Exception e){
		}

		// The flag is static and shared by all instances, so creating a new process clears it and
		// the next start() runs the full init exchange even if an earlier import was left in
		// progress.
		inProgress = false;
	}

	/**
	 * MagicMRSProcess 값을 설정한 뒤 각 단계별로 작업 수행을 위한 메소드
	 */
	public void start() {
		// Export always runs both requests; an import runs them only when no import is in
		// progress, so after a retry alert a second start() with a new authCode skips init and
		// goes to sendFinishImport().
		if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_EXPORT || !inProgress) {
			inProgress = true;

			ResultCallback sendCallback = new ResultCallback(){
				/*
				 * 2002 call back
				 */
				public void onCancel() {
					// Called when the configured URL is marked invalid, before any request is
					// sent.
					dismissProgress();
					dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_URL_INIT_FAIL,null);
					inProgress = false;
				}

				/*
				 * 1001 call back
				 */
				public void onResult(Object result) {
					dismissProgress();

					// Reports a network error, clears the flag and closes the screen.
					if(result == null) {
						dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_NETWORK_ERROR,null);
						inProgress = false;
						finishActivity();
						return;
					}

					String resultData = (String) result;
					
					// Cleared first so a failed parse leaves null rather than info from an earlier
					// run.
					MagicMRS.mrsDisplayInfo = null;
					
					if (mrsType == MagicMRSConfig.MAGICMRS_TYPE_EXPORT) {
						MagicMRS.mrsDisplayInfo = MagicMRS.mMagicMRSV2.parseInitExportCert(resultData);
					} else {
						MagicMRS.mrsDisplayInfo = MagicMRS.mMagicMRSV2.parseInitImportCert(resultData);
					}

					if (MagicMRS.mrsDisplayInfo == null) {			//응답실패
						processError();
					} 
					else {
						String finishData = null;
						Bitmap qrImg = null;
						// Saved here because startFinalize() reads it for the finish request's
						// timeout.
						sessionTime = MagicMRS.mrsDisplayInfo.getSessionTime();
						
						if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_EXPORT) {
							// The QR bitmap is attached and handed to resultCallback before the
							// finish request starts; createQrBitmap returns null if encoding
							// fails.
							qrImg = createQrBitmap(MagicMRS.mrsDisplayInfo.getQRCode(),qrWidth,qrHeight);
							MagicMRS.mrsDisplayInfo.setQRImage(qrImg);
							if(resultCallback != null)
								resultCallback.onMrsExCertViewInfo(MagicMRS.mrsDisplayInfo);
							finishData = MagicMRS.mMagicMRSV2.makeFinishExportCert();
						} else if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE) {
							// The boolean picks the import kind, false for auth code and true for
							// QR code; if mrsType matches none of the three types, finishData
							// stays null and processError() runs.
							finishData = MagicMRS.mMagicMRSV2.makeFinishImportCert(false,authCode);
						} else if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE) {
							finishData = MagicMRS.mMagicMRSV2.makeFinishImportCert(true,authCode);
						}

						if (finishData == null) {						//요청 데이터 생성 실패
							processError();
						} 
						else {											//CR1001 성공
							startFinalize(mrsType,finishData);	//CR1002 수행
						}
					}
				}
				
			};
			// The request runs on a new thread, so this callback and everything it calls also run
			// off the UI thread.
			sendThread = new Thread(new RequestTask(this.mrsType, data, sendCallback, (Activity)this.context,0,hideUi));
			sendThread.start();
		}
		else {
			/* auth code update */
			sendFinishImport();
		}
	}

	/**
	 * Sends the finish request on a second thread, passing sessionTime as the read-timeout flag.
	 */
	private void startFinalize(int mrsType,String finData)
	{
		ResultCallback finishCallback = new ResultCallback(){
			/*
			 * 1002 call back
			 */
			public void onCancel() {
				// Reports URL_INIT_FAIL only when a plain HTTP connection object is still present.
				if(NetworkClient.httpConnection != null)
					dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_URL_INIT_FAIL,null);
			}

			/*
			 * 1002 call back
			 */
			public void onResult(Object result) {
				// An empty response, which sendHttpRequest returns for a 200 reply with no body,
				// is dropped without any result; null is not equal to "" so it enters this block
				// and is reported as a network error.
				if (!"".equals(result)) 
				{
					if(result == null) {
						dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_NETWORK_ERROR,null);
						return;
					}

					String resultData = (String) result;

					if(MagicMRSProcess.this.mrsType == MagicMRSConfig.MAGICMRS_TYPE_EXPORT) 
					{
						// A return of 0 means success; any other value goes to processError(),
						// which reads the error code again from mMagicMRSV2.
						if (MagicMRS.mMagicMRSV2.parseFinishExportCert(resultData) == 0) 
						{
							dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_RESULT_SUCCESS,null);
							finishActivity();
						} 
						else 
						{
							processError();
						}
					} 
					else 
					{
						// A non-null certificate is delivered with the success code and clears the
						// in-progress flag.
						MRSCertificate cert = MagicMRS.mMagicMRSV2.parseFinishImportCert(resultData);
						if (cert != null) 
						{
							dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_RESULT_SUCCESS,cert);
							finishActivity();
							inProgress = false;
						} 
						else 
						{
							processError();
						}
					}
				}
			}
		};
		finishThread = new Thread(new RequestTask(mrsType, finData, finishCallback,(Activity)this.context,sessionTime,hideUi));
		finishThread.start();
	}

	/**
	 * Builds a finish request from the current authCode without a new init request; for the export
	 * type finishData stays null and processError() handles it.
	 */
	private void sendFinishImport() {
		String finishData = null;
		
		if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE) {
			finishData = MagicMRS.mMagicMRSV2.makeFinishImportCert(false,authCode);
		}else if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE) {
			finishData = MagicMRS.mMagicMRSV2.makeFinishImportCert(true,authCode);
		}
		
		if(finishData == null){
			processError();
			
		}else{
			startFinalize(mrsType,finishData);
		}
		
	}

	/**
	 * Branches on the code left in mMagicMRSV2 by the last parse or build. Code 43 on an auth-code
	 * import keeps the screen open and the flag set so the user can retry, and on export it
	 * produces no result. Code 45 builds the message as server text plus server code, e.g. "text
	 * [7]". Any code not listed is passed to the dispatcher as is.
	 */
	private void processError() {
		if(MagicMRS.mMagicMRSV2.getnRv() == 41) {
			dispatcher.dispatchResult(41,null);
			finishActivity();
		} else if(MagicMRS.mMagicMRSV2.getnRv() == 43) {
			if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE) {
				inProgress = false;
				dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_SCAN_EXPIRED_QRCODE,null);
				finishActivity();
			} else if(mrsType == MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE) {
				showRetryAlert();
			}
		} else if(MagicMRS.mMagicMRSV2.getnRv() == 44) {
			inProgress = false;
			String errmsg = context.getResources().getString(ResourceLookup.findString(context, "str_alert_error_message_1010"));
			showErrorAlert(errmsg, 44);
		} else if(MagicMRS.mMagicMRSV2.getnRv() == 45) {
			String errmsg = MagicMRS.mMagicMRSV2.getServerErrorMsg() + " [" + MagicMRS.mMagicMRSV2.getnServerRv()+"]";
			showErrorAlert(errmsg, 45);
		} else {
			dispatcher.dispatchResult(MagicMRS.mMagicMRSV2.getnRv(),null);
			finishActivity();
		}
	}

	/**
	 * Without UI only code 43 is dispatched; with UI the message wraps the server error text
	 * between two string resources, and the OK button only dismisses the dialog, sending no
	 * result.
	 */
	private void showRetryAlert() {
		if(hideUi)
		{
			dispatcher.dispatchResult(43,null);
		}
		else
		{
			final String msg = context.getResources().getString(ResourceLookup.findString(context, "str_alert_error_message_1009_1"))
							+ MagicMRS.mMagicMRSV2.getServerErrorMsg()
							+ context.getResources().getString(ResourceLookup.findString(context, "str_alert_error_message_1009_2"));
			
			// If the Activity is already finishing, nothing is shown and nothing is dispatched.
			if(!((Activity)context).isFinishing()) {
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setPositiveButton("확인",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						dialog.setMessage(msg);
						dialog.setCancelable(false);
						dialog.show();
					}
				});
			}
		}
	}

	/**
	 * With UI the error code is dispatched only after the user taps OK, followed by closing the
	 * screen; with hideUi it is dispatched at once.
	 */
	private void showErrorAlert(final String errmsg, final int eCode) {
		if(hideUi)
		{
			dispatcher.dispatchResult(eCode,null);
		}
		else
		{
			if(!((Activity)context).isFinishing()) {
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setPositiveButton("확인",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dispatcher.dispatchResult(eCode,null);
								finishActivity();
							}
						});
						
						dialog.setMessage(errmsg);
						dialog.setCancelable(false);
						dialog.show();
					}
				});
			}
		}
	}

	/**
	 * With hideUi the caller keeps control of its Activity, so nothing is closed here.
	 */
	private void finishActivity()
	{
		if(!hideUi)
		{
			((Activity)context).finish();
		}
	}

	/**
	 * QR 코드 생성 메소드
	 * @param text String
	 * @param width int
	 * @param height int
	 * @return Bitmap
	 */
	private static Bitmap createQrBitmap(String text,int width,int height) {
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix matrix = null;
		Bitmap bm = null;

		try	{
			// Text and the qrWidth and qrHeight sizes go straight to QRCodeWriter; on
			// WriterException the stack trace is printed and null is returned.
			matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height);
			bm = renderMatrix(matrix);
		} catch(WriterException e)	{
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * BitMatrix 적용 메소드
	 * @param mMatrix BitMatrix
	 * @return Bitmap
	 */
	private static Bitmap renderMatrix(BitMatrix mMatrix) {
		// Each matrix cell becomes one pixel, a set cell black and an unset cell white; a 200 x
		// 200 matrix costs 40,000 setPixel calls, and RGB_565 keeps no alpha channel.
		int width = mMatrix.getWidth();
		int height = mMatrix.getHeight();
		Bitmap bm = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);

		for(int x=0;x<width;x++) {
			for(int y=0;y<height;y++) {
				bm.setPixel(x, y, mMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}

		return bm;
	}

	/**
	 * 기능 수행 중 중계 서버와의 접속 해제 시 사용하는 메소드
	 */
	public void cancel() {
		// With hideUi the user-cancel result is sent at once; with UI no result is sent here.
		if(hideUi)
		{
			dispatcher.dispatchResult(MagicMRSConfig.MAGICMRS_USER_CANCEL,null);
		}
		
		// An interrupt alone may not end a blocking read, so the shared connections are also
		// disconnected, which makes a pending request fail on its worker thread.
		if(sendThread != null && sendThread.isAlive())
			sendThread.interrupt();

		if(finishThread != null && finishThread.isAlive())
			finishThread.interrupt();
		
		if( NetworkClient.httpConnection != null )
		{
			NetworkClient.httpConnection.disconnect();
		}

		// Only the HTTPS field is reset to null here; the HTTP field keeps its reference.
		if( NetworkClient.httpsConnection != null )
		{
			NetworkClient.httpsConnection.disconnect();
			NetworkClient.httpsConnection = null;
		}
	}

	/**
	 * Also called from the worker thread in sendCallback; any exception from dismiss is ignored.
	 */
	public void dismissProgress() {
		try {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
				
		} catch (Exception e) {
		}
	}
}

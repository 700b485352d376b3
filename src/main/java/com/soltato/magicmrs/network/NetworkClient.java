/*
 * POSTs one JSON request body to MagicMRSConfig.mURL and returns the response text, choosing HTTPS
 * or plain HTTP from the URL's scheme. RequestTask is the Runnable that MagicMRSProcess starts on
 * a worker thread; it calls sendHttpsRequest or sendHttpRequest and hands a non-null response to
 * its ResultCallback. Failures are reported straight to MagicMRS.mThirdCallback, usually as
 * MAGICMRS_NETWORK_ERROR, and clear MagicMRSProcess.inProgress, after which the send method
 * returns null and RequestTask closes the Activity unless hideUi is set. The live connection and a
 * cancelled flag sit in static fields, so MagicMRSProcess.cancel() can disconnect whichever
 * request is running; one field per transport holds one request at a time.
 */
package com.soltato.magicmrs.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.soltato.magicmrs.MagicMRS;
import com.soltato.magicmrs.MagicMRSProcess;
import com.soltato.magicmrs.MagicMRSResult;
import com.soltato.magicmrs.etc.MagicMRSConfig;
import com.soltato.magicmrs.etc.ResourceLookup;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * MagicMRS Network Client
 *
 */
public final class NetworkClient{
	
		/**
		 * Holds the latest response text, or null after a failed request; written by whichever
		 * worker thread ran last.
		 */
		public static String lastResponse = "";
		/**
		 * Kept static so MagicMRSProcess.cancel() can disconnect the request in flight;
		 * sendHttpRequest disconnects but does not reset this field.
		 */
		public static HttpURLConnection  httpConnection = null;
		/**
		 * Reset to null in sendHttpsRequest's finally block once the request ends.
		 */
		public static HttpsURLConnection httpsConnection = null;
		/**
		 * Set when the user refuses an expired server certificate, a refusal that reports its own
		 * result; cleared when each request starts.
		 */
		public static boolean cancelled = false;
		
		/**
		 * Returns an unconnected connection with timeouts, a JSON content type and a TLS socket
		 * factory using the trust manager below; if TLS setup fails it reports a network error,
		 * clears the in-progress flag and returns null.
		 */
		private static HttpsURLConnection openSslConnection(final int mMRSType,
		        String urlstr, final Activity activity,int readTimeoutFlag,final boolean hideUi) throws IOException
		{
			URL url = new URL(urlstr);
			
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
	        
			// Only flag 0 sets a 10 s read timeout; any other value keeps the connection's
			// default.
			if(readTimeoutFlag == 0)
			{
				con.setReadTimeout(10000);
			}
			con.setDoOutput(true);
			con.setDoInput(true);
			
			con.setRequestProperty("Content-Type","application/json;charset=UTF-8");
			
			// Delegates to the default verifier, so host names are checked as for any
			// HttpsURLConnection.
			con.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session){
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
			
			SSLContext sslContext = null;
			// 서버 인증서의 유효기간이 지난 경우 사용자에게 계속 진행 여부를 묻고, 그 밖에는 기본 신뢰 저장소로 체인을 검증한다
			TrustManager[] relayCertTrust = { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				public void checkClientTrusted(
						X509Certificate[] certs, String authType) 
				{
					
				}

				// Runs on the thread doing the TLS handshake, which waits on the latch for the
				// user's answer, and a refused or interrupted wait throws and fails the handshake.
				// If this ran on the UI thread, runOnUiThread would build the dialog inline and
				// the wait would block the thread that delivers the click. Only certs[0] is
				// checked for validity, and when the user agrees the method returns without the
				// default trust-store check.
				public void checkServerTrusted(
						X509Certificate[] certs, String authType) throws CertificateException {
					try {
						certs[0].checkValidity();
					} catch(Exception e) {
						final CountDownLatch answered = new CountDownLatch(1);
						// A one-element array lets the click listener store the answer, and the
						// latch's countDown makes that write visible to the waiting thread.
						final boolean[] proceed = {false};
						activity.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(activity);
								alert.setCancelable(false);
								String message = activity.getResources().getString(ResourceLookup.findString(activity, "str_ssl_cert_verify"));
								alert.setTitle(activity.getResources().getString(ResourceLookup.findString(activity, "str_notice")));
								alert.setMessage(message);
								alert.setPositiveButton(activity.getResources().getString(ResourceLookup.findString(activity ,"str_yes")), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										proceed[0] = true;
										answered.countDown();
									}
								});
								alert.setNegativeButton(activity.getResources().getString(ResourceLookup.findString(activity ,"str_no")), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Set before countDown so the failing request sees it and
										// does not report a second error.
										cancelled = true;
										answered.countDown();
										MagicMRSResult result = new MagicMRSResult();
										result.setErrorCode(MagicMRSConfig.MAGICMRS_SSL_CERT_VERIFY_FAIL);
										result.setErrorDescription("MAGICMRS SSL CERT VERIFY FAIL");
										
										// The result type is chosen by the Activity's simple class
										// name; any other name is reported as export.
										if(activity.getClass().getSimpleName().trim().equals("MagicMRSImportAuthCodeActivity")){
											MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_AUTHCODE, result, null);
										}else if(activity.getClass().getSimpleName().trim().equals("MagicMRSImportQRCodeActivity")){
											MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_IMPORT_QRCODE, result, null);
										}else {
											MagicMRS.mThirdCallback.MRSCallbackResult(MagicMRSConfig.MAGICMRS_TYPE_EXPORT, result, null);
										}
										
										if(!hideUi)
											activity.finish();
									}
								});
								alert.show();
							}
						});
						try {
							answered.await();
						} catch(InterruptedException ie) {
							// An interrupt, e.g. from cancel(), ends the wait and fails the
							// handshake.
							throw new CertificateException(ie);
						}
						if(!proceed[0])
							throw new CertificateException(e);
						return;
					}
					try {
						// Initialising with a null KeyStore loads the platform's default trust
						// store, and the first trust manager it yields checks the full chain.
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init((KeyStore) null);
						((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
					} catch(NoSuchAlgorithmException | KeyStoreException ke) {
						throw new CertificateException(ke);
					}
				}
			}};
	
			try {
	
				sslContext = SSLContext.getInstance("TLS");
	
				// No key managers are given, so no client certificate is offered; the null random
				// source lets the provider pick its default.
				sslContext.init(null, relayCertTrust, null);
	
				con.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException nsae) {
				MagicMRSResult result = new MagicMRSResult();
				result.setErrorCode(MagicMRSConfig.MAGICMRS_NETWORK_ERROR);
				result.setErrorDescription(nsae.toString());
				
				MagicMRS.mThirdCallback.MRSCallbackResult(mMRSType, result,null);
				MagicMRSProcess.inProgress = false;
				return null;
			} catch (KeyManagementException kme) {
				MagicMRSResult result = new MagicMRSResult();
				result.setErrorCode(MagicMRSConfig.MAGICMRS_NETWORK_ERROR);
				result.setErrorDescription(kme.toString());
				
				MagicMRS.mThirdCallback.MRSCallbackResult(mMRSType, result,null);
				MagicMRSProcess.inProgress = false;
				return null;
			}

			return con;
		}
		
	    /**
	     * Carries one request body and the callback that receives the response.
	     */
	    public static final class RequestTask implements Runnable{
			private String requestBody = null;
			private ResultCallback callback = null;
			private Activity activity=null;
			private int readTimeoutFlag = 0;
			private boolean hideUi = false;
			private int mMRSType = 0;
			
			/**
			 * timeFlag is the read-timeout flag, 0 for a 10 s limit; data must be a String or the
			 * cast throws.
			 */
			public RequestTask(int mrsType, Object data, ResultCallback callback,Activity activity,int timeFlag,boolean hide) {
				requestBody = (String)data;
				this.activity = activity;
				this.callback = callback;
				readTimeoutFlag = timeFlag;
				hideUi = hide;
				mMRSType = mrsType;
			}
			
			public void run() {
				// With the URL marked invalid, no request is sent and only onCancel runs.
				if(MagicMRSConfig.bInvalidURL)
				{
					callback.onCancel();
				}
				else
				{
					String protocol = MagicMRSConfig.mURL.substring(0, 5);
					if(protocol.equalsIgnoreCase("https")) {
						
						lastResponse = sendHttpsRequest(mMRSType,MagicMRSConfig.mURL, "UTF-8", requestBody, activity,readTimeoutFlag,hideUi);
						
						// Null means the send method has already dealt with the error, so the
						// callback is skipped and the screen is closed when UI is shown.
						if(lastResponse == null) {
							if(!hideUi)
								activity.finish();
						}else{
							if(callback != null) {
								callback.onResult(lastResponse);
							}
						}
					} else {
						
						lastResponse = sendHttpRequest(mMRSType,MagicMRSConfig.mURL, requestBody,readTimeoutFlag);
						
						if(lastResponse == null) {
							if(!hideUi)
								activity.finish();
						}else{
							if(callback != null) {
								callback.onResult(lastResponse);
							}
						}
					}
				}
			}
		}
	    
		/**
		 * Response lines are joined with "\n" after each one, so a body "a\r\nb" returns "a\nb\n";
		 * the encoding argument applies only to reading. Any failure returns null, and each catch
		 * reports it first unless its own skip rule applies.
		 */
		public static String sendHttpsRequest(final int mMRSType,String urlstr,String encoding,String requestdata,final Activity activity,int readTimeoutFlag,final boolean hideUi) {
			String responsedata = "";
			
			BufferedReader in = null;
			// Reset so a refusal from an earlier request does not hide this request's errors.
			cancelled = false;
			
			InputStream is = null;
			InputStreamReader ir = null;
			
			try{					
				// Stored in the static field before connecting so cancel() can disconnect it
				// mid-request.
				httpsConnection = openSslConnection(mMRSType,urlstr,activity,readTimeoutFlag,hideUi);
				httpsConnection.setRequestMethod("POST");
				httpsConnection.connect();
				httpsConnection.setInstanceFollowRedirects(true);
				
				//전문 전송
				OutputStreamWriter output = new OutputStreamWriter(httpsConnection.getOutputStream());
				output.write(requestdata);
				output.flush();
				
				//통신 결과 확인..
				httpsConnection.getResponseCode();
				
				is = httpsConnection.getInputStream();
				ir = new InputStreamReader(is,encoding);
				in = new BufferedReader(ir);
	
				String line = "";
	
				while((line = in.readLine()) != null) {
					responsedata = responsedata + line + "\n";
				}
	
				if(is != null)
					is.close();
			} catch (SocketException se) {
				// A socket error after a certificate refusal is not reported again; the flag is
				// then cleared.
				if(!cancelled)
				{
					MagicMRSResult result = new MagicMRSResult();
					result.setErrorCode(MagicMRSConfig.MAGICMRS_NETWORK_ERROR);
					result.setErrorDescription(se.toString());
					
					MagicMRS.mThirdCallback.MRSCallbackResult(mMRSType, result, null);
					MagicMRSProcess.inProgress = false;
				}
				
				cancelled = false;
				responsedata = null;
			} catch(FileNotFoundException fne) {
				MagicMRSResult result = new MagicMRSResult();
				result.setErrorCode(MagicMRSConfig.MAGICMRS_NETWORK_ERROR);
				result.setErrorDescription(fne.toString());
				
				MagicMRS.mThirdCallback.MRSCallbackResult(mMRSType, result, null);
				MagicMRSProcess.inProgress = false;
				responsedata = null;
			} catch (Exception e) {
				
				// Silent when cancelled, or for an IOException whose message contains "Canceled";
				// e.g. IOException("Canceled") stays silent, while IOException("timeout") or any
				// non-I/O exception is reported.
				if( !cancelled && (!(e instanceof IOException) || e.getMessage() == null || !e.getMessage().contains("Canceled")) )
				{
					MagicMRSResult result = new MagicMRSResult();
					result.setErrorCode(MagicMRSConfig.MAGICMRS_NETWORK_ERROR);
					result.setErrorDescription(e.toString());
						
					MagicMRS.mThirdCallback.MRSCallbackResult(mMRSType, result, null);
					MagicMRSProcess.inProgress = false;
				}
				responsedata = null;
			}finally{
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				
				// Reset so a later cancel() does not act on this finished connection.
				if( httpsConnection != null)
				{
					httpsConnection.disconnect();
					httpsConnection = null;
				}
			}
			
			if(responsedata == null)
				return null;
			
			return responsedata;
	    }
		
		/**
		 * Only status 200 is read; any other, e.g. 500, becomes IOException("HTTP response code :
		 * 500") and is reported. A 200 reply with an empty body returns "", which the finish
		 * callback ignores, and the body is sent in the platform default charset.
		 */
		public static String sendHttpRequest(int mMRSType,String urlstr,String data,int readTimeoutFlag)
		{
			String responsedata = "";
			cancelled = false;
			
			try {
				URL url = new URL(urlstr);
				
				httpConnection = (HttpURLConnection)url.openConnection();
				
				httpConnection.setConnectTimeout(10000);
				if(readTimeoutFlag == 0)
				{
					httpConnection.setReadTimeout(10000);
				}
				
				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
				httpConnection.setRequestProperty("Cache-Control", "no-cache");
				httpConnection.setRequestProperty("Content-Type", "application/json");
				httpConnection.setRequestProperty("Accept", "application/json");
				
				//전문 전송
				OutputStream outputstream = httpConnection.getOutputStream();
				outputstream.write(data.getBytes());
				outputstream.flush();
				
				//통신 결과 확인..

				int sc_code = httpConnection.getResponseCode();
				
				if(sc_code == HttpURLConnection.HTTP_OK)
				{
					if( httpConnection != null )
					{
						InputStream is = httpConnection.getInputStream();
						
						InputStreamReader ir = new InputStreamReader(is, "UTF-8");
						
						BufferedReader reader = new BufferedReader(ir);
						
						String strLine = "";
						while ((strLine = reader.readLine()) != null) {
							responsedata += strLine + "\n";
						}
					}
				}
				else
					throw new IOException("HTTP response code : " + sc_code);
			} catch (Exception e) {
				if( !cancelled && (!(e instanceof IOException) || e.getMessage() == null || !e.getMessage().contains("Canceled")) )
				{
					MagicMRSResult result = new MagicMRSResult();
					result.setErrorCode(MagicMRSConfig.MAGICMRS_NETWORK_ERROR);
					result.setErrorDescription(e.toString());
								
					MagicMRS.mThirdCallback.MRSCallbackResult(mMRSType, result,null);
					MagicMRSProcess.inProgress = false;
				}
				// The finally block still runs after this return, so the connection is
				// disconnected either way.
				return null;
			}
			finally
			{
				if(httpConnection != null)
				{
					httpConnection.disconnect();
				}
			}
			
			return responsedata;
		}
		
	}

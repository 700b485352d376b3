package com.soltato.magicmrs;

public class MagicMRSv2 {
   
	/** 
	        native Handle
	 */
	private long handle = 0;                          // context handle
	
	
	/** 
	        에러 코드 핸들링 클래스
	 */
	public MagicMRSErrorCode magicMRSErrorCode =new MagicMRSErrorCode(); 
	
	/** 
	       MagicMRS 에러코드 (Java) 
	 */
	private int nRv = 0;
	
	private int nDSRv = 0;
	
	private int nServerRv = 0;
	
	private String serverErrorMsg=null;
	
    /** 
    MagicMRS Jinit() 결과값: MagicMRS Handle
	*/
    private native long Jinit();
    
	/*자원삭제*/
    private native void Jfinish(long handle);
    
    /*인증서 export  설정* */
    private native int JsetExportCert(long handle, MRSCertificate inMRSCert, byte[] inPin);
    
    /*export 초기화 Step */
    private native byte[] JmakeInitExportCert(long handle, byte[] inUrl, byte[] inOS);
    
    /* export 시작시 데이터 Parse Step*/
    private native MRSDisplayInfo JparseInitExportCert(long handle, byte[] inData);
    
    /*export Msg생성 Step */
    private native byte[] JmakeFinishExportCert(long handle);
    
    /*export 결과 Parse Step */	
    private native int JparseFinishExportCert(long handle, byte[] inData);
    
    /*import 초기화 Step */
    private native byte[] JmakeInitImportCert(long handle, byte[] inOS);
    
	/*import 시작시 데이터 Parse Step*/
    private native MRSDisplayInfo JparseInitImportCert(long handle, byte[] inData);
    
	/*import Msg생성 Step */
    private native byte[] JmakeFinishImportCert(long handle, int  qrCodeFlag, byte[] inAuthCode);
    
	/*import 결과 Parse Step */	
    private native MRSCertificate JparseFinishImportCert(long handle, byte[] inData);
    

    /**
     * Copies the error state of magicMRSErrorCode into this object after every native call.
     */
    public void setError()
    {
    	nRv = magicMRSErrorCode.getnRv();
    	nDSRv  =magicMRSErrorCode.getnDSRv();
    	nServerRv = magicMRSErrorCode.getnServerRv();
    	serverErrorMsg = magicMRSErrorCode.getserverErrorMsg();
    }


	static{
		// DSToolkitV30Jni is loaded first so that MagicMRSv2 can link against it when it loads.
		System.loadLibrary("DSToolkitV30Jni");
		System.loadLibrary("MagicMRSv2");
    }
	
	public void init() 
	{
		// Every other native call uses this handle. Calling them before init() passes 0.
		handle = Jinit();
	}
		
	public void finish()
	{
		Jfinish(handle);
	}
	
	/*인증서 내보내기 기본정보설정*/
	public int setExportCert(MRSCertificate inMRSCert, byte[] inPin)
	{
		int ret = JsetExportCert(handle, inMRSCert, inPin);
		// The PIN is wiped right after the native call, even if that call failed.
		for(int i=0;i<inPin.length;i++)
		{
			inPin[i] = 0;
		}
		setError();
		return ret;
	}

	
	/*인증서 내보내기 요청정보 생성*/
	public String makeInitExportCert(String inUrl, String inOS)
	{
		if(inUrl == null || inUrl.equals(""))
		{
			return null;
		}
		
		// getBytes() uses the platform default charset, as does the String decoding further down.
		byte[] outData = JmakeInitExportCert(handle, inUrl.getBytes(), inOS.getBytes());
		setError();

		 if(outData != null)
		 {
			 return new String(outData);
		 }
		return null;
	}
	
	
	/*인증서 내보내기 데이터 파싱*/
	public MRSDisplayInfo parseInitExportCert(String inData)
	{
		if(inData == null || inData.equals(""))
		{
			return null;
		}

		MRSDisplayInfo ret = JparseInitExportCert(handle, inData.getBytes());
		setError();
		
		return ret;
	}
	
	/*인증서 내보내기 결과정보 생성*/
	public String makeFinishExportCert()
	{
		 byte[] outData = JmakeFinishExportCert(handle);
		 setError();
		 if(outData != null)
		 {
			  return new String(outData);
		 }		 
		return null;
	}	 
	
	
	/*인증서 내보내기 결과 처리*/
	public int parseFinishExportCert(String inData)
	{
		// Unlike the other methods, this one has no null check, so a null inData throws here.
		int ret = JparseFinishExportCert(handle, inData.getBytes());
		setError();
		return ret;
	}
	
	/*인증서 가져오기 요청정보 생성*/
	public String makeInitImportCert(String inOS)
	{
		byte[] outData = JmakeInitImportCert(handle, inOS.getBytes());
		 setError();

		 if(outData != null)
		 {
			 return new String(outData);
		 }
		
		return null;
	}
	
	/*인증서 가져오기 데이터 파싱*/
	public MRSDisplayInfo parseInitImportCert(String inData)
	{
		if(inData == null || inData.equals(""))
		{
			return null;
		}
		
		MRSDisplayInfo ret = JparseInitImportCert(handle, inData.getBytes());
		
		setError();
		return ret;
	}
	
	/*인증서 가져오기 결과 요청정보 생성*/
	public String makeFinishImportCert(boolean qrCodeScanning, String inAuthcode)
	{
		if(inAuthcode == null || inAuthcode.equals(""))
			return null;
	
		 // The boolean is passed to native code as the int 1 or 0.
		byte[] outData = JmakeFinishImportCert(handle, qrCodeScanning?1:0, inAuthcode.getBytes());
		 setError();

		 if(outData != null)
		 {
			 return new String(outData);
		 }
		
		return null;
	}
	
	/*인증서 가져오기 결과 요청정보 파싱*/
	public MRSCertificate parseFinishImportCert(String inData)
	{
		if(inData == null || inData.equals(""))
		{
			return null;
		}
		MRSCertificate ret = JparseFinishImportCert(handle, inData.getBytes());
		setError();

		return ret;
	}
	
	/*nRv정보*/
	public int getnRv()
	{
		return nRv;
	}
	
	/*DSRv정보*/
	public int getnDSRv()
	{
		return nDSRv;
	}
	
	/*ServerRv정보*/
	public int getnServerRv()
	{
		return nServerRv;
	}
	
	public String getServerErrorMsg()
	{
		return serverErrorMsg;
	}
		


	}

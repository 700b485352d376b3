package com.soltato.magicmrs;

import static com.soltato.magicmrs.MRSTestSupport.PIN;
import static com.soltato.magicmrs.MRSTestSupport.assertSameCertificate;
import static com.soltato.magicmrs.MRSTestSupport.certificate;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

import relay.RelayServer;

/** Job 10: HTTP and HTTPS against the relay stand-in, and the transport's errors. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest extends MRSTestSupport.HostApp {

    @After
    public void cancel() {
        mrs.cancelMagicMRS();
    }

    private static String httpsRelay(String keystore) throws Exception {
        String path = new File(TransportTest.class.getResource("/cert/" + keystore).toURI()).getPath();
        return String.valueOf(RelayServer.start(0, 180, path, "changeit".toCharArray()));
    }

    @Test
    public void importOverHttps() throws Exception {
        mrs.setURL("https://127.0.0.1", httpsRelay("relay.p12"));
        String code = new MRSTestSupport.OtherPhone().export().getAuthCode();
        mrs.importCertificateWithAuthCodeWithoutUI(code);
        assertSameCertificate(results.expect(3, 0));
    }

    @Test
    public void relayCertificateOutOfValidityAsksAndNoReports2003() throws Exception {
        mrs.setURL("https://127.0.0.1", httpsRelay("expired.p12"));
        mrs.exportCertificateWithoutUI(certificate(), PIN.getBytes(), new MagicMRSExportCallback() {
            @Override
            public void onMrsExCertViewInfo(MRSDisplayInfo mrsDisplayInfo) {
            }
        }, 100, 100);
        AlertDialog notice = MRSTestSupport.awaitAlert(null);
        assertEquals("서버 인증서의 유효기간이 올바르지 않습니다. 계속 진행하시겠습니까?",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertEquals("예", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        results.expect(1, 2003);
    }

    @Test
    public void noRelayListeningReports2001() throws Exception {
        int unused;
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        mrs.setURL("http://127.0.0.1", String.valueOf(unused));
        mrs.importCertificateWithAuthCodeWithoutUI("12345678");
        results.expect(3, 2001);
    }

    @Test
    public void relayErrorReports3001WithItsMessage() throws Exception {
        mrs.setURL("http://127.0.0.1", MRSTestSupport.relayPort());
        mrs.importCertificateWithAuthCodeWithoutUI("12345678");
        results.expect(3, 1010);
        // A relay that does not know the import session (as after a restart) answers an error.
        mrs.setURL("http://127.0.0.1", String.valueOf(RelayServer.start(0, 180, null, null)));
        mrs.importCertificateWithAuthCodeWithoutUI("12345678");
        results.expect(3, 3001);
        assertEquals("unknown import session", results.last.getErrorDescription());
    }
}

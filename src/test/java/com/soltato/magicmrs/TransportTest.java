/*
 * Drives imports and exports through the transport against local relays and checks which result
 * codes reach the host. Relays come from RelayServer, served over HTTPS with keystores loaded from
 * the test classpath, or are built to answer badly or not at all. Each test points mrs at one with
 * setURL before starting an operation, then reads the outcome from results, whose first number
 * pairs with the call: 1 after exports, 3 after auth-code imports. The @After cancel ends any
 * operation still running so it cannot report into the next test.
 */
package com.soltato.magicmrs;

import static com.soltato.magicmrs.MRSTestSupport.PIN;
import static com.soltato.magicmrs.MRSTestSupport.assertSameCertificate;
import static com.soltato.magicmrs.MRSTestSupport.certificate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import relay.RelayServer;

/** HTTP and HTTPS against the relay stand-in, and the transport's errors. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest extends MRSTestSupport.HostApp {

    /**
     * Runs after every test, failed ones included, so a session still waiting on a relay is
     * stopped before the next test starts.
     */
    @After
    public void cancel() {
        mrs.cancelMagicMRS();
    }

    /**
     * Resolves a keystore under /cert/ on the test classpath to a file path, because RelayServer
     * opens it with a FileInputStream.
     */
    private static String keystorePath(String keystore) throws Exception {
        return new File(TransportTest.class.getResource("/cert/" + keystore).toURI()).getPath();
    }

    /**
     * Starts an HTTPS relay with 180-second sessions on a free port, keystore password changeit,
     * and returns the port as the string setURL takes.
     */
    private static String httpsRelay(String keystore) throws Exception {
        return String.valueOf(RelayServer.start(0, 180, keystorePath(keystore), "changeit".toCharArray()));
    }

    /** A server on 127.0.0.1 (HTTPS given a keystore) that answers every request with status, or with none (0). */
    private static String brokenRelay(String keystore, final int status) throws Exception {
        HttpServer server = RelayServer.create(0, keystore == null ? null : keystorePath(keystore), "changeit".toCharArray());
        server.createContext("/", exchange -> {
            // Reads the request body to its end before answering, so the client has finished
            // writing when the status or the close arrives.
            for (InputStream in = exchange.getRequestBody(); in.read() >= 0; ) {
            }
            if (status > 0) {
                // Length -1 sends the status with no body.
                exchange.sendResponseHeaders(status, -1);
            }
            // With status 0 no headers were sent, so the client sees the connection closed without
            // any answer.
            exchange.close();
        });
        server.start();
        return String.valueOf(server.getAddress().getPort());
    }

    @Test
    public void importOverHttps() throws Exception {
        mrs.setURL("https://127.0.0.1", httpsRelay("relay.p12"));
        String code = new MRSTestSupport.OtherPhone().export().getAuthCode();
        mrs.importCertificateWithAuthCodeWithoutUI(code);
        assertSameCertificate(results.expect(3, 0));
    }

    @Test
    public void relayThatCannotProveItIsTheRelayReports2001() throws Exception {
        // its certificate names 127.0.0.1
        mrs.setURL("https://localhost", httpsRelay("relay.p12"));
        // No export exists for this code, so the 2001 comes from the connection failing and not
        // from a relay answer.
        mrs.importCertificateWithAuthCodeWithoutUI("12345678");
        results.expect(3, 2001);
        // no authority that this phone trusts issued its certificate
        mrs.setURL("https://127.0.0.1", httpsRelay("untrusted.p12"));
        mrs.importCertificateWithAuthCodeWithoutUI("12345678");
        results.expect(3, 2001);
    }

    @Test
    public void relayCertificateOutOfValidityAsksAndNoReports2003() throws Exception {
        mrs.setURL("https://127.0.0.1", httpsRelay("expired.p12"));
        final boolean[] exported = {false};
        mrs.exportCertificateWithoutUI(certificate(), PIN.getBytes(), new MagicMRSExportCallback() {
            @Override
            public void onMrsExCertViewInfo(MRSDisplayInfo mrsDisplayInfo) {
                exported[0] = true;
            }
        }, 100, 100);
        AlertDialog notice = MRSTestSupport.awaitAlert(null);
        assertEquals("서버 인증서의 유효기간이 올바르지 않습니다. 계속 진행하시겠습니까?",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertEquals("예", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Declining must end the export with 2003.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        results.expect(1, 2003);
        // no goes no further
        assertNull(results.queue.poll(1, TimeUnit.SECONDS));
        // The display callback never ran, so no auth code or QR was handed out.
        assertFalse(exported[0]);
    }

    @Test
    public void relayAnswerThatIsNoAnswerReports2001Once() throws Exception {
        // Each row is scheme, keystore and status: plain HTTP answering 500, HTTPS answering 404,
        // and HTTPS closing with no status at all.
        String[][] relays = {{"http", null, "500"}, {"https", "relay.p12", "404"}, {"https", "relay.p12", "0"}};
        for (String[] relay : relays) {
            mrs.setURL(relay[0] + "://127.0.0.1", brokenRelay(relay[1], Integer.parseInt(relay[2])));
            mrs.exportCertificateWithoutUI(certificate(), PIN.getBytes(), new MagicMRSExportCallback() {
                @Override
                public void onMrsExCertViewInfo(MRSDisplayInfo mrsDisplayInfo) {
                }
            }, 100, 100);
            results.expect(1, 2001);
            // The status string is the failure message, naming the row; a second result within a
            // second would mean the error was reported twice.
            assertNull(relay[2], results.queue.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void noRelayListeningReports2001() throws Exception {
        int unused;
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it.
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

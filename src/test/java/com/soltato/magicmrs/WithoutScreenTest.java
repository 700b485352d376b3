package com.soltato.magicmrs;

import static com.soltato.magicmrs.MRSTestSupport.PIN;
import static com.soltato.magicmrs.MRSTestSupport.assertSameCertificate;
import static com.soltato.magicmrs.MRSTestSupport.certificate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import relay.RelayServer;

/** Export and imports without a screen, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WithoutScreenTest extends MRSTestSupport.HostApp {

    /**
     * Filled on whatever thread runs the callback; the blocking queue lets the test wait for it
     * with a timeout.
     */
    private final BlockingQueue<MRSDisplayInfo> shown = new LinkedBlockingQueue<MRSDisplayInfo>();
    private final MagicMRSExportCallback exportCallback = new MagicMRSExportCallback() {
        @Override
        public void onMrsExCertViewInfo(MRSDisplayInfo mrsDisplayInfo) {
            shown.add(mrsDisplayInfo);
        }
    };
    private MRSDisplayInfo exportShown() throws Exception {
        // Asks for a 240 by 180 QR image; the first display info must arrive within 30 seconds or
        // the assertion fails.
        mrs.exportCertificateWithoutUI(certificate(), PIN.getBytes(), exportCallback, 240, 180);
        MRSDisplayInfo info = shown.poll(30, TimeUnit.SECONDS);
        assertNotNull(info);
        return info;
    }

    @Test
    public void exportGivesCodeAndQrThenSucceedsOnceImported() throws Exception {
        MRSDisplayInfo info = exportShown();
        assertTrue(info.getAuthCode().matches("[0-9]{8}"));
        // The QR text carries the auth code after a '#', which lets a QR import go ahead without
        // the code being typed.
        assertTrue(info.getQRCode().endsWith("#" + info.getAuthCode()));
        // 180 is the session length the relay answered to initExport.
        assertEquals(180, info.getSessionTime());
        Bitmap qr = info.getQRImage();
        assertEquals(240, qr.getWidth());
        assertEquals(180, qr.getHeight());
        int[] pixels = new int[240 * 180];
        // Reads the bitmap with a row stride of 240 and decodes it with ZXing, proving the image
        // encodes exactly the QR text.
        qr.getPixels(pixels, 0, 240, 0, 0, 240, 180);
        assertEquals(info.getQRCode(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(240, 180, pixels)))).getText());

        assertSameCertificate(new MRSTestSupport.OtherPhone().importWith(info.getAuthCode()));
        // The relay ends finishExport only once the other phone has taken the payload, so the
        // export's success follows the import.
        results.expect(1, 0);
    }

    @Test
    public void everyExportInitsAgainWithItsOwnPin() throws Exception {
        // A wrong PIN fails with 1008 before any code is shown.
        mrs.exportCertificateWithoutUI(certificate(), "wrong-pin".getBytes(), exportCallback, 240, 180);
        results.expect(1, 1008);
        // A correct export right after shows the failed one left nothing behind.
        assertSameCertificate(new MRSTestSupport.OtherPhone().importWith(exportShown().getAuthCode()));
        results.expect(1, 0);
        byte[] pin = "wrong-pin".getBytes();
        mrs.exportCertificateWithoutUI(certificate(), pin, exportCallback, 240, 180);
        results.expect(1, 1008);
        // The caller's PIN array must have been overwritten with zeros, even though the export
        // failed.
        assertArrayEquals(new byte[pin.length], pin);
    }

    @Test
    public void exportWithoutCallbackReports1014() throws Exception {
        mrs.exportCertificateWithoutUI(certificate(), PIN.getBytes(), null, 240, 180);
        results.expect(1, 1014);
    }

    @Test
    public void exportSessionRunningOutReports1004() throws Exception {
        // Sessions on this relay last one second, so with nobody importing, finishExport runs out
        // and the export reports 1004.
        mrs.setURL("http://127.0.0.1", String.valueOf(RelayServer.start(0, 1, null, null)));
        exportShown();
        results.expect(1, 1004);
    }

    @Test
    public void cancelDuringEitherRequestReports999Only() throws Exception {
        // the relay has not answered the first request yet
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            mrs.setURL("http://127.0.0.1", String.valueOf(silent.getLocalPort()));
            mrs.exportCertificateWithoutUI(certificate(), PIN.getBytes(), exportCallback, 240, 180);
            try (Socket request = silent.accept()) {
                // Gives the export time to send its request before cancelling.
                Thread.sleep(500);
                mrs.cancelMagicMRS();
                results.expect(1, 999);
                Thread.sleep(500);
                // After waiting and letting the main looper run, no late result such as a
                // connection error may follow the 999.
                MRSTestSupport.idleMain();
                assertNull(results.queue.poll());
            }
        }
        // the export waits for the importer
        mrs.setURL("http://127.0.0.1", MRSTestSupport.relayPort());
        exportShown();
        Thread.sleep(500); // lets the finishExport request reach the relay and wait there
        mrs.cancelMagicMRS();
        results.expect(1, 999);
        Thread.sleep(500);
        MRSTestSupport.idleMain();
        assertNull(results.queue.poll());
    }

    @Test
    public void importByAuthCodeGivesTheExportedCertificate() throws Exception {
        MRSTestSupport.OtherPhone exporter = new MRSTestSupport.OtherPhone();
        String code = exporter.export().getAuthCode();
        mrs.importCertificateWithAuthCodeWithoutUI(code);
        assertSameCertificate(results.expect(3, 0));
        // The exporting phone also ends with 0 once its payload has been taken.
        assertEquals(0, (int) exporter.exportResult.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void wrongAuthCodesReport1010ThenRightCodeStillWorks() throws Exception {
        String code = new MRSTestSupport.OtherPhone().export().getAuthCode();
        mrs.importCertificateWithAuthCodeWithoutUI("");
        // An empty code is refused with 1013, while a well-formed but wrong code gives 1010.
        results.expect(3, 1013);
        mrs.importCertificateWithAuthCodeWithoutUI(wrong(code));
        results.expect(3, 1010);
        // Two misses stay under the relay's limit of three, so the right code still succeeds.
        mrs.importCertificateWithAuthCodeWithoutUI(code);
        assertSameCertificate(results.expect(3, 0));
    }

    @Test
    public void thirdWrongAuthCodeReports1007() throws Exception {
        String code = new MRSTestSupport.OtherPhone().export().getAuthCode();
        mrs.importCertificateWithAuthCodeWithoutUI(wrong(code));
        results.expect(3, 1010);
        mrs.importCertificateWithAuthCodeWithoutUI(wrong(code));
        results.expect(3, 1010);
        mrs.importCertificateWithAuthCodeWithoutUI(wrong(code));
        // The relay answers the third miss of one import session with retry over, which the host
        // receives as 1007.
        results.expect(3, 1007);
    }

    @Test
    public void importByQrCodeGivesTheExportedCertificate() throws Exception {
        MRSDisplayInfo info = new MRSTestSupport.OtherPhone().export();
        mrs.importCertificateWithQRCodeWithoutUI("");
        // An empty QR text is refused with 1012.
        results.expect(2, 1012);
        mrs.importCertificateWithQRCodeWithoutUI(info.getQRCode());
        assertSameCertificate(results.expect(2, 0));
    }

    @Test
    public void qrCodeOfAnExportThatIsGoneReports1015() throws Exception {
        MRSDisplayInfo info = new MRSTestSupport.OtherPhone().export();
        // The other phone takes the payload first, after which the relay no longer holds that
        // export.
        new MRSTestSupport.OtherPhone().importWith(info.getAuthCode());
        mrs.importCertificateWithQRCodeWithoutUI(info.getQRCode());
        results.expect(2, 1015);
    }

    /**
     * Changes only the first digit, to 1 if it was 0 and to 0 otherwise, so the result always
     * differs yet keeps eight digits; 05123456 becomes 15123456 and 71234567 becomes 01234567.
     */
    static String wrong(String code) {
        return (code.charAt(0) == '0' ? "1" : "0") + code.substring(1);
    }
}

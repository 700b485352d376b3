package com.soltato.magicmrs;

import static com.soltato.magicmrs.MRSTestSupport.assertSameCertificate;
import static com.soltato.magicmrs.MRSTestSupport.awaitAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.soltato.magicmrs.activity.MagicMRSImportAuthCodeActivity;
import com.soltato.magicmrs.activity.MagicMRSImportQRCodeActivity;
import com.soltato.magicmrs.activity.MagicMRSQRCodeCustomActivity;
import com.soltato.magicmrs.etc.ResourceLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Import by auth code and by QR code with the default screens. */
@RunWith(RobolectricTestRunner.class)
public class ImportScreensTest extends MRSTestSupport.HostApp {

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static TextView view(Activity screen, String id) {
        return (TextView) screen.findViewById(ResourceLookup.findId(screen, id));
    }

    private static void enter(Activity screen, String first, String second) {
        ((EditText) view(screen, "authcode_first")).setText(first);
        ((EditText) view(screen, "authcode_second")).setText(second);
        view(screen, "import_authcode_ok_btn").performClick();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void authCodeScreenAlertsThenImports() throws Exception {
        String code = new MRSTestSupport.OtherPhone().export().getAuthCode();
        mrs.setTextImportCertificateWithAuthCode("인증번호 입력", "<i>8자리</i>");
        mrs.importCertificateWithAuthCode(false);
        MagicMRSImportAuthCodeActivity screen = open(host, MagicMRSImportAuthCodeActivity.class);
        assertEquals("인증번호 입력", view(screen, "import_authcode_title").getText().toString());
        assertEquals("8자리", view(screen, "import_auth_message").getText().toString());

        enter(screen, "1234", "567");
        AlertDialog alert = awaitAlert(null);
        assertEquals("인증번호 8자리를 입력해 주세요.", message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        enter(screen, WithoutScreenTest.wrong(code).substring(0, 4), code.substring(4));
        alert = awaitAlert(alert);
        assertEquals("인증번호가 일치하지 않습니다.\n(auth code does not match, 2 tries left)\n인증번호를 다시 입력해 주세요.",
                message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        enter(screen, code.substring(0, 4), code.substring(4));
        assertSameCertificate(results.expect(3, 0));
        MRSTestSupport.awaitFinishing(screen);
    }

    @Test
    public void authCodeScreenRetryOverReports1007AndBackReports999() throws Exception {
        mrs.importCertificateWithAuthCode(false);
        MagicMRSImportAuthCodeActivity screen = open(host, MagicMRSImportAuthCodeActivity.class);
        AlertDialog alert = null;
        for (int i = 0; i < 3; i++) {
            enter(screen, "0000", "0000");
            alert = awaitAlert(alert);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals("인증번호 입력 횟수를 초과하였습니다.", message(alert));
        results.expect(3, 1007);
        MRSTestSupport.awaitFinishing(screen);

        mrs.importCertificateWithAuthCode(false);
        screen = open(host, MagicMRSImportAuthCodeActivity.class);
        screen.onBackPressed();
        results.expect(3, 999);
    }

    private ShadowActivity.IntentForResult scanRequest;

    private MagicMRSImportQRCodeActivity openQrImport() {
        mrs.setTextImportCertificateWithQRCode("QR 가져오기", "QR을 비추세요");
        mrs.setTextImportCertificateWithAuthCode("번호로 가져오기", null);
        mrs.importCertificateWithQRCode(true);
        MagicMRSImportQRCodeActivity qrImport = open(host, MagicMRSImportQRCodeActivity.class);
        scanRequest = shadowOf(qrImport).getNextStartedActivityForResult();
        assertEquals(MagicMRSQRCodeCustomActivity.class.getName(), scanRequest.intent.getComponent().getClassName());
        return qrImport;
    }

    @Test
    public void scannedQrCodeImportsTheCertificate() throws Exception {
        String qrText = new MRSTestSupport.OtherPhone().export().getQRCode();
        MagicMRSImportQRCodeActivity qrImport = openQrImport();
        Activity scanner = Robolectric.buildActivity(MagicMRSQRCodeCustomActivity.class, scanRequest.intent).setup().get();
        assertEquals("QR 가져오기", view(scanner, "import_qrcode_title").getText().toString());
        assertEquals("QR을 비추세요", view(scanner, "import_qr_message").getText().toString());

        Intent scan = CaptureManager.resultIntent(new BarcodeResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE), null), null);
        shadowOf(qrImport).receiveResult(scanRequest.intent, Activity.RESULT_OK, scan);
        assertSameCertificate(results.expect(2, 0));
        MRSTestSupport.awaitFinishing(qrImport);
    }

    @Test
    public void scannerAuthButtonBackAndForeignResult() throws Exception {
        MagicMRSImportQRCodeActivity qrImport = openQrImport();
        Activity scanner = Robolectric.buildActivity(MagicMRSQRCodeCustomActivity.class, scanRequest.intent).setup().get();
        view(scanner, "import_auth_btn").performClick();
        assertEquals(99999, shadowOf(scanner).getResultCode());
        shadowOf(qrImport).receiveResult(scanRequest.intent, 99999, null);
        Activity authScreen = open(qrImport, MagicMRSImportAuthCodeActivity.class);
        assertEquals("번호로 가져오기", view(authScreen, "import_authcode_title").getText().toString());
        assertTrue(qrImport.isFinishing());

        qrImport = openQrImport();
        scanner = Robolectric.buildActivity(MagicMRSQRCodeCustomActivity.class, scanRequest.intent).setup().get();
        scanner.onBackPressed();
        shadowOf(qrImport).receiveResult(scanRequest.intent, shadowOf(scanner).getResultCode(), null);
        results.expect(2, 999);

        qrImport = openQrImport();
        shadowOf(qrImport).callOnActivityResult(IntentIntegrator.REQUEST_CODE + 1, Activity.RESULT_OK, new Intent());
        results.expect(2, 1003);
    }
}

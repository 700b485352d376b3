package example;

import android.app.Activity;

import com.soltato.magicmrs.MRSCertificate;
import com.soltato.magicmrs.MRSDisplayInfo;
import com.soltato.magicmrs.MagicMRS;
import com.soltato.magicmrs.MagicMRSCallback;
import com.soltato.magicmrs.MagicMRSExportCallback;
import com.soltato.magicmrs.MagicMRSResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part, run under Robolectric as one phone: it exports the certificate files of
 * -Dmrs.dir with -Dmrs.pin, or, given -Dmrs.authCode or -Dmrs.qrCode, imports one into -Dmrs.dir.
 * The relay is -Dmrs.url and -Dmrs.port. Not a test: README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    private static final String[] FILES = {"signCert.der", "signPri.key", "kmCert.der", "kmPri.key"};

    @Test
    public void run() throws Exception {
        final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
        MagicMRS mrs = new MagicMRS(Robolectric.buildActivity(Activity.class).setup().get(), new MagicMRSCallback() {
            @Override
            public void MRSCallbackResult(int flag, MagicMRSResult result, MRSCertificate mrsCertificate) {
                results.add(new Object[] {result, mrsCertificate});
            }
        });
        mrs.initializeMagicMRS();
        mrs.setURL(System.getProperty("mrs.url"), System.getProperty("mrs.port"));
        File dir = new File(System.getProperty("mrs.dir"));
        String authCode = System.getProperty("mrs.authCode");
        String qrCode = System.getProperty("mrs.qrCode");

        if (authCode != null) {
            mrs.importCertificateWithAuthCodeWithoutUI(authCode);
        } else if (qrCode != null) {
            mrs.importCertificateWithQRCodeWithoutUI(qrCode);
        } else {
            MRSCertificate cert = new MRSCertificate();
            byte[][] parts = new byte[FILES.length][];
            for (int i = 0; i < FILES.length; i++) {
                File file = new File(dir, FILES[i]);
                parts[i] = file.exists() ? Files.readAllBytes(file.toPath()) : null;
            }
            cert.setSignCert(parts[0]);
            cert.setSignPri(parts[1]);
            cert.setKmCert(parts[2]);
            cert.setKmPri(parts[3]);
            mrs.exportCertificateWithoutUI(cert, System.getProperty("mrs.pin", "").getBytes(), new MagicMRSExportCallback() {
                @Override
                public void onMrsExCertViewInfo(MRSDisplayInfo info) {
                    System.out.println("auth code: " + info.getAuthCode() + "\nQR text:   " + info.getQRCode());
                }
            }, 300, 300);
        }

        Object[] r = results.poll(10, TimeUnit.MINUTES);
        MagicMRSResult result = (MagicMRSResult) r[0];
        System.out.println("result: " + result.getErrorCode() + " " + result.getErrorDescription());
        MRSCertificate received = (MRSCertificate) r[1];
        if (received != null) {
            dir.mkdirs();
            byte[][] parts = {received.getSignCert(), received.getSignPri(), received.getKmCert(), received.getKmPri()};
            for (int i = 0; i < FILES.length; i++) {
                if (parts[i] != null) {
                    Files.write(new File(dir, FILES[i]).toPath(), parts[i]);
                }
            }
            System.out.println("certificate written to " + dir);
        }
        mrs.finalizeMagicMRS();
    }
}

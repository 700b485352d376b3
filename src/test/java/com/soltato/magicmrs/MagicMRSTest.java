package com.soltato.magicmrs;

import static com.soltato.magicmrs.MRSTestSupport.PIN;
import static com.soltato.magicmrs.MRSTestSupport.certificate;
import static com.soltato.magicmrs.MRSTestSupport.resource;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Version, set-up and tear-down, the URL check and the export input errors. */
@RunWith(RobolectricTestRunner.class)
public class MagicMRSTest {

    private final MRSTestSupport.Results results = new MRSTestSupport.Results();
    private Activity host;
    private MagicMRS mrs;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        mrs = new MagicMRS(host, results);
    }

    @After
    public void tearDown() {
        mrs.finalizeMagicMRS();
    }

    @Test
    public void versionAndOneNativeHandlePerInit() {
        assertEquals("1.1.7", MagicMRS.getVersion());
        mrs.initializeMagicMRS();
        MagicMRSv2 handle = MagicMRS.mMagicMRSV2;
        assertNotNull(handle);
        mrs.initializeMagicMRS();
        assertSame(handle, MagicMRS.mMagicMRSV2);
        mrs.finalizeMagicMRS();
        assertNull(MagicMRS.mMagicMRSV2);
        assertNull(MagicMRS.mThirdCallback);
    }

    @Test
    public void urlThatIsNotHttpMakesLaterCallsReport2002Once() throws Exception {
        mrs.initializeMagicMRS();
        mrs.setURL("http://127.0.0.1", "1");
        mrs.importCertificateWithAuthCode(true);
        assertNotNull(shadowOf(host).getNextStartedActivity());

        mrs.setURL("ftp://127.0.0.1", "21");
        mrs.exportCertificate(certificate(), PIN.getBytes(), false);
        results.expect(1, 2002);
        mrs.importCertificateWithQRCode(true);
        results.expect(2, 2002);
        mrs.importCertificateWithAuthCode(true);
        results.expect(3, 2002);
        mrs.importCertificateWithQRCodeWithoutUI("http://127.0.0.1:1#12345678");
        results.expect(2, 2002);
        mrs.importCertificateWithAuthCodeWithoutUI("12345678");
        results.expect(3, 2002);
        assertNull(shadowOf(host).getNextStartedActivity());
        Thread.sleep(500);
        MRSTestSupport.idleMain();
        assertNull(results.queue.poll());
    }

    @Test
    public void exportInputErrors() throws Exception {
        mrs.initializeMagicMRS();
        mrs.setURL("http://127.0.0.1", "1");

        MRSCertificate noWholePair = new MRSCertificate();
        noWholePair.setSignCert(resource("signCert.der"));
        mrs.exportCertificate(noWholePair, PIN.getBytes(), false);
        results.expect(1, 1005);

        mrs.exportCertificate(certificate(), new byte[0], false);
        results.expect(1, 1002);

        byte[] wrongPin = "wrong-pin".getBytes();
        mrs.exportCertificate(certificate(), wrongPin, false);
        results.expect(1, 1008);
        assertArrayEquals(new byte[wrongPin.length], wrongPin);

        MRSCertificate mismatched = new MRSCertificate();
        mismatched.setSignCert(resource("signCert.der"));
        mismatched.setSignPri(resource("otherPri.key"));
        mrs.exportCertificate(mismatched, PIN.getBytes(), false);
        results.expect(1, 92);
    }

    @Test
    public void exportWithoutInitReports1001() throws Exception {
        mrs.setURL("http://127.0.0.1", "1");
        mrs.exportCertificate(certificate(), PIN.getBytes(), false);
        results.expect(1, 1001);
    }
}

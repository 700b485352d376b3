package com.soltato.magicmrs;

import static com.soltato.magicmrs.MRSTestSupport.PIN;
import static com.soltato.magicmrs.MRSTestSupport.assertSameCertificate;
import static com.soltato.magicmrs.MRSTestSupport.certificate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltato.magicmrs.activity.MagicMRSExportCertActivity;
import com.soltato.magicmrs.etc.ResourceLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Export with the default screen. */
@RunWith(RobolectricTestRunner.class)
public class ExportScreenTest extends MRSTestSupport.HostApp {

    private MagicMRSExportCertActivity openScreen() throws Exception {
        mrs.exportCertificate(certificate(), PIN.getBytes(), true);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MagicMRSExportCertActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MagicMRSExportCertActivity.class, started).setup().get();
    }

    private static TextView text(Activity screen, String id) {
        return (TextView) screen.findViewById(ResourceLookup.findId(screen, id));
    }

    @Test
    public void screenShowsCodeQrAndTimeThenClosesOnceImported() throws Exception {
        mrs.setTextExportCertificate("<b>인증서 보내기</b>", "다른 기기에서 가져오세요");
        MagicMRSExportCertActivity screen = openScreen();
        assertEquals("인증서 보내기", text(screen, "export_cert_title").getText().toString());
        assertEquals("다른 기기에서 가져오세요", text(screen, "export_cert_message").getText().toString());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        TextView code = text(screen, "export_authcode");
        for (long end = System.currentTimeMillis() + 30000; code.length() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            MRSTestSupport.idleMain();
        }
        assertTrue(code.getText().toString().matches("[0-9]{8}"));
        ImageView qr = (ImageView) screen.findViewById(ResourceLookup.findId(screen, "export_qrcode"));
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        assertEquals("03:00", text(screen, "export_remain_time").getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("02:58", text(screen, "export_remain_time").getText().toString());

        assertSameCertificate(new MRSTestSupport.OtherPhone().importWith(code.getText().toString()));
        results.expect(1, 0);
        MRSTestSupport.awaitFinishing(screen);
    }

    @Test
    public void backReports999AndCloses() throws Exception {
        MagicMRSExportCertActivity screen = openScreen();
        TextView title = text(screen, "export_cert_title");
        assertNotEquals("", title.getText().toString());
        screen.findViewById(ResourceLookup.findId(screen, "backbtn")).performClick();
        results.expect(1, 999);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPinAfterAnExportReports1008AndOpensNoScreen() throws Exception {
        openScreen().findViewById(ResourceLookup.findId(host, "backbtn")).performClick();
        results.expect(1, 999);
        mrs.exportCertificate(certificate(), "wrong-pin".getBytes(), true);
        results.expect(1, 1008);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}

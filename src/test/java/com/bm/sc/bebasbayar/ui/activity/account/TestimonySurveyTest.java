package com.bm.sc.bebasbayar.ui.activity.account;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.bm.sc.bebasbayar.AppHost;
import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.service.BBFirebaseListenerService;
import com.bm.sc.bebasbayar.ui.activity.HomeActivitySC;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Area4Account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A testimony sent (J23), and the registration survey a push opens (J24). */
@RunWith(RobolectricTestRunner.class)
public class TestimonySurveyTest {

    @Test
    public void sendTestimony() {
        AccountHost.sideMenu(AppHost.login("BB0001", "123456"), "Tentang BebasBayar", "Testimoni");
        TestimoniActivity testimony = AppHost.follow(TestimoniActivity.class);
        ((EditText) testimony.findViewById(R.id.ft_testimony)).setText("Aplikasinya cepat dan mudah dipakai.");
        AccountHost.tap(testimony, R.id.btn_submit);
        AccountHost.confirm("Testimoni Anda telah terkirim, terima kasih");
        assertEquals("", ((EditText) testimony.findViewById(R.id.ft_testimony)).getText().toString());

        List<Map<String, Object>> got = Area4Account.received(AppHost.server(), false);
        Map<String, Object> last = got.get(got.size() - 1);
        assertEquals("Aplikasinya cepat dan mudah dipakai.", last.get("content"));
        assertEquals("Demo Agen;DKI Jakarta;Kota Jakarta Selatan", last.get("merchantInfo"));
    }

    @Test
    public void registrationSurveyFromPush() {
        Robolectric.setupContentProvider(AffiliateTest.Contacts.class, ContactsContract.AUTHORITY);
        AppHost.login("BB0001", "123456");
        Map<String, String> data = new HashMap<>();
        data.put("display", "srv_reg");
        data.put("title", "Survei");
        data.put("message", "Darimana Anda mengetahui kami?");
        data.put("mid", "77");
        Robolectric.setupService(BBFirebaseListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("app@gcm").setData(data).build());
        AccountHost.idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(nm).getNotification(77).contentIntent).getSavedIntent();
        SurveyRegisterActivity survey = AppHost.launch(SurveyRegisterActivity.class, tapped);

        AccountHost.tap(survey, R.id.option3);
        AccountHost.tap(survey, R.id.phone_ic);
        Intent pick = AccountHost.startedForResult(survey, Intent.ACTION_PICK);
        shadowOf(survey).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("81234560001", ((EditText) survey.findViewById(R.id.phone_number)).getText().toString());
        AccountHost.tap(survey, R.id.btn_confirm);
        AccountHost.waitText(survey, "Response Anda telah kami terima");

        AppHost.waitFor("the survey at the server", () -> !Area4Account.received(AppHost.server(), true).isEmpty());
        List<Map<String, Object>> got = Area4Account.received(AppHost.server(), true);
        Map<String, Object> last = got.get(got.size() - 1);
        assertEquals("friend", last.get("from"));
        assertEquals("81234560001", last.get("data"));
        assertEquals("BB0001", last.get("id_outlet"));
        AccountHost.tap(survey, R.id.btn_done);
        AppHost.follow(HomeActivitySC.class);
    }
}

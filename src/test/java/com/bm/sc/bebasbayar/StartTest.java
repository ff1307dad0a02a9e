package com.bm.sc.bebasbayar;

import android.view.View;

import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.MainActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The start as Android runs it: BBApplication, then the launcher IntroActivity (splash, config
 * from the stand-in server, intro slides), ending on the login screen. Also the start command:
 * the app is pointed at the stand-in server (AppHost.server(): bb.server.url, its address, and
 * bb.server.key, its public key), and it leaves target/start/screen.png and screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startReachesLogin() throws Exception {
        MainActivityLogin login = AppHost.start();

        View user = login.findViewById(R.id.input_userid);
        View pin = login.findViewById(R.id.input_userpass);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, pin.getVisibility());
        AppHost.saveScreen(login, new File("target/start/screen.png"));
        String text = AppHost.visibleText(login.getWindow().getDecorView());
        java.nio.file.Files.write(new File("target/start/screen.txt").toPath(), text.getBytes("UTF-8"));
        // The config came from the server (the failover config names another demo id).
        assertEquals("BB0000", new ConfigSession(login).retrieve("prop:conf:app:defid"));
    }
}

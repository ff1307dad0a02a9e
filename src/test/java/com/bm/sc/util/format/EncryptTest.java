package com.bm.sc.util.format;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * MessageSender sends a POST body through Encrypt.encrypt and falls back to the plain body when it
 * throws: only bodies that fit one RSA block (245 bytes with the 2048-bit key) go out encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptTest {

    @Test
    public void shortBodiesBecomeOneRsaBlockAndLongBodiesThrow() throws Exception {
        String encrypted = Encrypt.encrypt("{\"id\":\"12006\",\"action\":\"akses\"}");
        byte[] block = Base64.decode(URLDecoder.decode(encrypted, "UTF-8"), Base64.DEFAULT);
        assertEquals(256, block.length);

        char[] body = new char[246];
        Arrays.fill(body, 'x');
        try {
            Encrypt.encrypt(new String(body));
            fail("a body longer than one RSA block must throw");
        } catch (Exception expected) {
            // MessageSender then sends the plain body
        }
    }
}

/*
 * Checks that ApiConfig builds every server address from the SERVER_URL_PROPERTY system property,
 * or from DEFAULT_SERVER_URL when it is unset. It also checks that the failover configuration JSON
 * points all its URLs at that server and loads into a ConfigSession. Each test sets the property
 * itself, and the @After hook clears it. The last test runs the JSON through Mapper.jsonToMap and
 * ConfigSession.importMap, then reads back the per-host URL lists and other stored properties.
 */
package com.bm.sc.bebasbayar.setting;

import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.util.format.Mapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiConfigTest {

    /**
     * The address the tests put in the property; assertions only check that URLs start with it
     * followed by a slash.
     */
    private static final String BASE = "http://127.0.0.1:18123";

    @After
    public void clearProperty() {
        // System properties last for the whole JVM, so without this the next test would see this
        // server instead of the default.
        System.clearProperty(ApiConfig.SERVER_URL_PROPERTY);
    }

    @Test
    public void serverAddressComesFromTheSystemProperty() {
        System.clearProperty(ApiConfig.SERVER_URL_PROPERTY);
        // With the property unset, the first URL is the default address with "/conf" appended.
        assertEquals(ApiConfig.DEFAULT_SERVER_URL + "/conf", ApiConfig.getServerURLs()[0]);
        // A trailing slash here must not double: BASE + "/" still yields BASE + "/conf", as a
        // single entry.
        System.setProperty(ApiConfig.SERVER_URL_PROPERTY, BASE + "/");
        assertEquals(1, ApiConfig.getServerURLs().length);
        assertEquals(BASE + "/conf", ApiConfig.getServerURLs()[0]);
    }

    @Test
    public void failoverConfigOnlyNamesTheConfiguredServer() {
        System.setProperty(ApiConfig.SERVER_URL_PROPERTY, BASE);
        // The JSON escapes slashes as "\/", so they are unescaped first; the pattern then takes a
        // scheme and everything up to the next quote, which is one URL string value.
        Matcher urls = Pattern.compile("[a-z]+://[^\"]*").matcher(ApiConfig.getFailoverConfig().replace("\\/", "/"));
        int count = 0;
        while (urls.find()) {
            assertTrue(urls.group(), urls.group().startsWith(BASE + "/"));
            count++;
        }
        // More than seven URLs must match, so an empty or near-empty config cannot pass the loop
        // vacuously.
        assertTrue(count > 7);
    }

    @Test
    public void failoverConfigImportsEveryHostList() throws Exception {
        System.setProperty(ApiConfig.SERVER_URL_PROPERTY, BASE);
        JSONObject json = new JSONObject(ApiConfig.getFailoverConfig());
        // IntroActivity takes a configuration only when it holds this marker
        assertNotNull(json.opt("BBMAXIPAY"));

        ConfigSession session = new ConfigSession(RuntimeEnvironment.getApplication());
        session.importMap(Mapper.<Object>jsonToMap(json));

        // MessageSender reads one of these lists per host; an empty one crashes it
        String[] hosts = {"api", "mp", "mp2", "msi", "msi:ssn", "spi", "token"};
        for (String host : hosts) {
            // Keys are built as "prop:conf:list:" + host + ":url", for example
            // "prop:conf:list:msi:ssn:url".
            Set<String> set = session.retrieveSet("prop:conf:list:" + host + ":url");
            assertEquals(host, 1, set.size());
            assertTrue(host, set.iterator().next().startsWith(BASE + "/"));
        }
        assertEquals(3, session.retrieveSet(ConfigSession.PROPERTY_LIST_SMS_CENTER).size());
        // The property was set without a trailing slash, yet the stored landing URL ends with one.
        assertEquals(BASE + "/", session.retrieveMap(ConfigSession.PROPERTY_URL, ConfigSession.KEY_URL_LANDING));
        // the version gate of IntroActivity passes with this build (73)
        assertEquals("73", session.retrieve(ConfigSession.PROPERTY_APP_MIN_VERSION_CODE));
        assertTrue(!session.retrieve(ConfigSession.PROPERTY_APP_TOKEN).isEmpty());
    }
}

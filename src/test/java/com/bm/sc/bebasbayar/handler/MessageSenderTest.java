/*
 * Runs the real MessageSender against a JDK HttpServer on loopback, whose single handler answers
 * by path and logs each request into seen. The send helper builds a composer, starts the sender
 * and blocks on a one-slot queue until afterProcess delivers the reply. Each test then checks both
 * the decoded BaseMessage and the requests the server received. JUnit creates a fresh instance for
 * every test, and the server is started before and stopped after each one, so seen and the hit
 * counts start from zero each time.
 */
package com.bm.sc.bebasbayar.handler;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MessageSender end to end against an HTTP server on loopback: how replies are decoded, the
 * failover to the next URL, the token refresh on 401 and the offline message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {
    private HttpServer http;
    private String url;
    /** One line per request the server got: "METHOD path | Authorization | body". */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Port 0 asks the OS for any free port, and a backlog of 0 means the system default, so no
        // fixed port can clash.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, and answer dispatches on the path itself.
        http.createContext("/", this::answer);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace period for exchanges still open.
        http.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // String.valueOf turns a missing header into the text null, so every log line keeps its
        // three fields.
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String line = ex.getRequestMethod() + " " + path + " | " + auth + " | " + read(ex.getRequestBody());
        // Adding and counting under the list's own lock gives each request its own hit number even
        // if requests overlap. The failover branch relies on hit 1 being the first request of the
        // test.
        int hits;
        synchronized (seen) {
            seen.add(line);
            hits = seen.size();
        }
        if (path.equals("/object")) {
            reply(ex, 200, "{\"rc\":\"00\",\"data\":{\"name\":\"Budi\"},\"additional_datas\":[\"a\",\"b\",\"c\"]}");
        } else if (path.equals("/keyed")) {
            reply(ex, 200, "{\"rc\":\"00\",\"additional_datas\":{\"0\":\"a\",\"1\":\"b\",\"2\":\"c\"}}");
        } else if (path.equals("/array")) {
            reply(ex, 200, "[{\"id\":\"1\"},{\"id\":\"2\"}]");
        } else if (path.equals("/text")) {
            reply(ex, 200, "<html>maintenance</html>");
        } else if (path.startsWith("/failover")) {
            // whichever URL of the set comes first fails
            reply(ex, hits == 1 ? 504 : 200, "{\"rc\":\"00\",\"at\":\"" + path + "\"}");
        } else if (path.equals("/token")) {
            // The token endpoint returns a fixed bearer token whatever the request body, and the
            // secure path accepts exactly that token.
            reply(ex, 200, "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}");
        } else if (path.equals("/secure")) {
            // Only the exact header Bearer tok-1 passes; any other value gets 401, which is what
            // makes the sender renew its token.
            if (auth.equals("Bearer tok-1")) {
                reply(ex, 200, "{\"rc\":\"00\"}");
            } else {
                ex.getResponseHeaders().add("Vary", "Authorization");
                reply(ex, 401, "{\"error\":\"expired\"}");
            }
        } else {
            // Unknown paths get 404 with no body.
            reply(ex, 404, "");
        }
    }

    /**
     * Reads until read returns -1 at the end of the body. The body is empty for a GET and holds
     * the form fields for the token POST.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // A length of -1 tells HttpServer there is no body; passing 0 would instead announce a
        // chunked body of unknown length.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        // Closing the response stream completes the exchange; without this the client would keep
        // waiting for data.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends a GET as the screens do and waits for the reply handed to afterProcess. */
    private BaseMessage send(int host, String path) throws InterruptedException {
        // A capacity of one is enough, since each send expects exactly one afterProcess call.
        final BlockingQueue<BaseMessage> replies = new ArrayBlockingQueue<>(1);
        MessageComposer composer = new MessageComposer(host, path);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void afterProcess(BaseMessage msg) {
                replies.add(msg);
            }

            @Override
            public void backgroundProcess(long progress, long total, boolean indeterminate) {
            }
        });
        // The sender hands its reply to afterProcess instead of returning it, hence the queue.
        new MessageSender(app, composer).execute();
        // Waits at most 15 seconds; on timeout poll returns null and the assertion below fails,
        // naming the path.
        BaseMessage msg = replies.poll(15, TimeUnit.SECONDS);
        assertNotNull("no reply for " + path, msg);
        return msg;
    }

    @Test
    public void repliesAreDecodedByShape() throws Exception {
        // With TO_CUSTOM the path argument is either a full URL, as here, or a ConfigSession key
        // naming a URL set, as in the failover test. JSON objects come back as maps and arrays as
        // lists.
        BaseMessage object = send(MessageComposer.TO_CUSTOM, url + "/object");
        assertEquals("00", object.getItem("rc"));
        assertEquals("Budi", ((Map<?, ?>) object.getItem("data")).get("name"));
        assertEquals(Arrays.asList("a", "b", "c"), object.getItem("additional_datas"));
        assertTrue(seen.get(0).startsWith("GET /object"));
        // slots sent as an object keyed "0", "1", ... come back as the same list, the last one too
        assertEquals(Arrays.asList("a", "b", "c"), send(MessageComposer.TO_CUSTOM, url + "/keyed").getItem("additional_datas"));

        // A top-level JSON array has no keys, so it arrives under the item result, with one map
        // per element.
        BaseMessage array = send(MessageComposer.TO_CUSTOM, url + "/array");
        List<?> result = (List<?>) array.getItem("result");
        assertEquals(2, result.size());
        assertEquals("2", ((Map<?, ?>) result.get(1)).get("id"));

        // A body that is not JSON yields RESULT_UNPARSED, with the raw body as the description.
        BaseMessage text = send(MessageComposer.TO_CUSTOM, url + "/text");
        assertEquals(BaseMessage.RESULT_UNPARSED, text.getResponse_code());
        assertEquals("<html>maintenance</html>", text.getMessageDescription());
    }

    @Test
    public void failedUrlMovesOnToTheNextOfTheSet() throws Exception {
        // The key holds a set of two URLs. A HashSet has no fixed order, so the test never assumes
        // which URL is tried first, only that the first one tried gets the 504.
        new ConfigSession(app).storeSet("prop:conf:list:test:url",
                new HashSet<>(Arrays.asList(url + "/failover/a", url + "/failover/b")));

        BaseMessage msg = send(MessageComposer.TO_CUSTOM, "prop:conf:list:test:url");

        assertEquals("00", msg.getItem("rc"));
        // Exactly two requests are expected: the failed one and the retry to the other URL, with
        // no second try of the same URL.
        assertEquals(2, seen.size());
        // Splitting a line such as GET /failover/a | ... on spaces puts the path at index 1.
        String first = seen.get(0).split(" ")[1];
        String second = seen.get(1).split(" ")[1];
        assertNotEquals(first, second);
        // The server echoes the path it answered from, so the reply must have come from the second
        // URL.
        assertEquals(second, msg.getItem("at"));
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestResent() throws Exception {
        ConfigSession config = new ConfigSession(app);
        // These are the token URL set and the client secret that the sender uses when it renews a
        // token.
        config.storeSet("prop:conf:list:token:url", Collections.singleton(url + "/token"));
        config.store("prop:conf:app:token", "sc-secret");

        BaseMessage msg = send(MessageComposer.TO_CUSTOM, url + "/secure");

        assertEquals("00", msg.getItem("rc"));
        // The renewed token is stored in the app session, where later requests pick it up.
        assertEquals("tok-1", new AppSession(app).retrieve("prop:app:token"));
        assertEquals(3, seen.size());
        // The first attempt carries Bearer with no token after it, and the server rejects it with
        // 401.
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /secure | Bearer |"));
        // Renewal is a POST of client_credentials form fields carrying the stored secret, after
        // which the original GET is resent with the new token.
        assertTrue(seen.get(1), seen.get(1).startsWith("POST /token | Bearer |"));
        assertTrue(seen.get(1), seen.get(1).contains("grant_type=client_credentials"));
        assertTrue(seen.get(1), seen.get(1).contains("client_secret=sc-secret"));
        assertTrue(seen.get(2), seen.get(2).startsWith("GET /secure | Bearer tok-1 |"));
    }

    @Test
    public void offlineGivesTheOfflineMessageWithoutSending() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a disconnected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        BaseMessage msg = send(MessageComposer.TO_CUSTOM, url + "/object");

        assertEquals(BaseMessage.RESULT_NOK, msg.getResponse_code());
        assertEquals(app.getString(R.string.error_connection_offline), msg.getMessageDescription());
        // The sender stops before making any request, so the server log stays empty.
        assertTrue(seen.isEmpty());
    }
}

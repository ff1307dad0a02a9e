/*
 * Sends one HTTP request for the app over OkHttp, trying each configured base URL in turn, and
 * delivers the parsed reply or an error to a MessageProcess callback. A MessageComposer holds the
 * request state: host type, path, message map, headers, flags and a retry index. Each execute call
 * reads the current retry index from it. execute checks connectivity and the merchant PIN, runs
 * preprocess to add common fields and headers, builds the URL and body, and enqueues the call with
 * this object as its callback. onFailure and onResponse then either move to the next URL through
 * doRetry, fetch a new token through doRequestToken and run again, or end in sendMessage.
 * sendMessage hands the result to the callback on the UI thread when the context is an Activity.
 */
package com.bm.sc.bebasbayar.handler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.network.DownloadProgressInterceptor;
import com.bm.sc.bebasbayar.handler.network.DownloadProgressResponseBody;
import com.bm.sc.bebasbayar.handler.network.UploadProgressInterceptor;
import com.bm.sc.bebasbayar.handler.network.UploadProgressRequestBody;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AbstractMessageProcess;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.iface.MessageSenderInjector;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.setting.ApiConfig;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.widget.MessageSendingDialog;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Connections;
import com.bm.sc.util.android.Device;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Encrypt;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own OkHttp callback, progress dialog cancel listener and upload/download progress
 * listener, so one instance serves one logical request including all its retries and token
 * refreshes.
 */
public class MessageSender implements Callback, DialogInterface.OnCancelListener,
        UploadProgressRequestBody.UploadProgressListener, DownloadProgressResponseBody.DownloadProgressListener {

    /**
     * Read once when the class loads, so later changes to the loggable setting do not affect this
     * flag.
     */
    private static final boolean enable_log = ApiConfig.isLoggable();
    /**
     * Caps how many token refreshes one sender may run after 401 replies before giving up with
     * code X401X.
     */
    private static final int TOKEN_RETRY_LIMIT = 3;
    /**
     * Static and shared by every sender, so one injector sees and may rewrite the messages and
     * responses of all requests.
     */
    private static MessageSenderInjector messageSenderInjector;
    /**
     * Candidate base URLs, tried in order; the composer's retry count is the index of the one in
     * use.
     */
    private final String[] urls;
    /**
     * Equals the number of URLs, so each URL is tried at most once per request.
     */
    private final int retry_limit;
    private final Context context;
    /**
     * Mutable request state that is reused and further changed on every retry and re-execution.
     */
    private MessageComposer messageComposer;
    /**
     * Built lazily on first use and then reused, so timeouts are fixed by the composer values at
     * that moment.
     */
    private OkHttpClient okHttpClient;
    /**
     * Created once on the UI thread and reused across retries so only one dialog is shown.
     */
    private MessageSendingDialog progress = null;
    private AppSession appSession;
    private ConfigSession configSession;
    /**
     * Counts completed token refresh replies for this instance only; it is never reset.
     */
    private int token_retry_count = 0;
    /**
     * Replaced on each execute; only onResponse stops it.
     */
    private HttpMetric metric;

    /**
     * Picks the URL list from the host type: 0 uses ApiConfig's server list, 1 to 7 read a stored
     * set under a fixed config key, 99 reads a stored set keyed by the path itself, and any other
     * type uses the path as the single URL.
     */
    public MessageSender(Context c, int type, String path) {

        messageComposer = new MessageComposer(type, path);
        context = c;
        appSession = new AppSession(context);
        configSession = new ConfigSession(context);
        // For type 99 the path acts both as the config key and as the fallback URL; because a set
        // is used, adding the path twice still leaves one entry.
        if (type == 99) {
            Set<String> set = !this.configSession.retrieveSet(path).isEmpty()
                    ? this.configSession.retrieveSet(path)
                    : new HashSet<String>();
            if (set.isEmpty()) {
                set.add(path);
                set.add(path);
            }
            String[] strings = new String[set.size()];
            urls = set.toArray(strings);
        } else {
            Set<String> set;
            String[] strings;
            // A stored set that is empty yields an empty URL array here, which execute reports as
            // a retry failure.
            switch (type) {
                case 0:
                    urls = ApiConfig.getServerURLs();
                    break;
                case 1:
                    set = this.configSession.retrieveSet("prop:conf:list:mp:url");
                    strings = new String[set.size()];
                    urls = set.toArray(strings);
                    break;
                case 2:
                    set = this.configSession.retrieveSet("prop:conf:list:api:url");
                    strings = new String[set.size()];
                    urls = set.toArray(strings);
                    break;
                case 3:
                    set = this.configSession.retrieveSet("prop:conf:list:msi:url");
                    strings = new String[set.size()];
                    urls = set.toArray(strings);
                    break;
                case 4:
                    set = this.configSession.retrieveSet("prop:conf:list:spi:url");
                    strings = new String[set.size()];
                    urls = set.toArray(strings);
                    break;
                case 5:
                    set = this.configSession.retrieveSet("prop:conf:list:token:url");
                    strings = new String[set.size()];
                    urls = set.toArray(strings);
                    break;
                case 6:
                    set = this.configSession.retrieveSet("prop:conf:list:msi:ssn:url");
                    strings = new String[set.size()];
                    urls = set.toArray(strings);
                    break;
                case 7:
                    set = this.configSession.retrieveSet("prop:conf:list:mp2:url");
                    strings = new String[set.size()];
                    urls = set.toArray(strings);
                    break;
                default:
                    urls = new String[]{path};
                    break;
            }
        }
        // With an empty URL array this is 0, so doRetry fails at once without any request.
        retry_limit = urls.length;
    }

    /**
     * Rebuilds a sender from an existing composer: the delegated constructor makes a fresh
     * composer from its host and path, then every setting, the message and the headers are copied
     * over.
     */
    public MessageSender(Context c, MessageComposer composer) {
        this(c, composer.getHost(), composer.getPath());
        messageComposer.setMessageProcess(composer.getMessageProcess());
        messageComposer.setIs_credential(composer.is_credential());
        messageComposer.setIs_encrypted(composer.is_encrypted());
        messageComposer.setIs_show_progress(composer.is_show_progress());
        messageComposer.setIs_cancelable(composer.is_cancelable());
        messageComposer.setData_type(composer.getData_type());
        messageComposer.setRequest_method(composer.getRequest_method());
        // Copying the retry count means a copied composer starts at the same URL index rather than
        // at the first URL.
        messageComposer.setRetry_count(composer.getRetry_count());
        messageComposer.setConnection_tag(composer.getConnection_tag());
        messageComposer.setConnect_timeout(composer.getConnect_timeout());
        messageComposer.setRead_timeout(composer.getRead_timeout());
        messageComposer.setWrite_timeout(composer.getWrite_timeout());
        messageComposer.addMessage(composer.getMessage());
        messageComposer.addHeader(composer.getHeader());
    }

    /**
     * Upload and download progress interceptors are only added when logging is enabled, so the
     * progress callbacks at the end of the class fire only then.
     */
    private OkHttpClient getClientInstance() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(messageComposer.getConnect_timeout(), TimeUnit.SECONDS)
                    .readTimeout(messageComposer.getRead_timeout(), TimeUnit.SECONDS)
                    .writeTimeout(messageComposer.getWrite_timeout(), TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true);

            if (ApiConfig.isLoggable()) {
                builder.addNetworkInterceptor(new UploadProgressInterceptor(this));
                builder.addNetworkInterceptor(new DownloadProgressInterceptor(this));
            }

            okHttpClient = Connections.enableTls12OnPreLollipop(builder).build();
        }
        return okHttpClient;
    }

    /**
     * Cancels queued and running calls whose request tag equals this composer's connection tag;
     * with a null tag every call on this sender's client is cancelled.
     */
    public void cancel() {
        String tag = messageComposer.getConnection_tag();
        for (Call call : getClientInstance().dispatcher().queuedCalls()) {
            if (tag == null || call.request().tag().equals(tag)) {
                call.cancel();
            }
        }

        for (Call call : getClientInstance().dispatcher().runningCalls()) {
            if (tag == null || call.request().tag().equals(tag)) {
                call.cancel();
            }
        }
    }

    /**
     * Adds the map of a BaseMessage into the composer's message.
     */
    public void setRequestMessage(BaseMessage message) {
        messageComposer.addMessage(message.getMap());
    }

    public MessageComposer getMessageComposer() {
        return messageComposer;
    }

    /**
     * Entry point and also the re-entry point for retries, PIN prompts and token refreshes, so
     * each of those paths runs preprocess and rebuilds the URL and body again.
     */
    public void execute() {
        // When offline, no request is made and the callback gets error code 05.
        if (!Connections.isConnectingToInternet(context)) {
            sendMessage("05", context.getString(R.string.error_connection_offline));
        } else if ((messageComposer.getHost() == 1
                || messageComposer.getHost() == 7) && appSession.retrieve("prop:app:merchantpin").isEmpty()) {
            // Hosts 1 and 7 need a stored merchant PIN; when it is empty the user is asked for it
            // before any request is sent.
            if (ApiConfig.isLoggable()) {
                Log.e("Sender", "PIN is empty and request to MP --> Promp to input PIN");
            }
            try {
                if (messageComposer.getMessageProcess() instanceof AbstractMessageProcess) {
                    ((AbstractMessageProcess) messageComposer.getMessageProcess()).onPromptPIN();
                }
                // The callback ignores its response code. It stores the PIN, removes the stored
                // sosmed login flag and adds the PIN to the message, then calls execute again,
                // which now passes the PIN check.
                Affinity.promptPIN(context, new BBCallback<String>() {
                    @Override
                    public void do_callback(int resp_code, String pin) {
                        appSession.store("prop:app:merchantpin", pin);
                        appSession.remove("prop:app:logged:sosmed");
                        Map<String, Object> msg_map = getMessageComposer().getMessage();
                        msg_map.put("pin", pin);
                        execute();
                    }
                }, "");
            } catch (Exception exc) {
                // failed to prompt pin
                sendMessage("IDK", context.getString(R.string.error_connection_unknown));
            }
        } else {
            // Runs before the headers are read, because preprocess adds the SC-Token and
            // Authorization headers.
            preprocess();

            Headers headers = Headers.of(messageComposer.getHeader());

            // An empty URL list goes straight to doRetry, which with a limit of 0 reports failure.
            if (urls.length == 0) {
                doRetry();
                return;
            }
            // Chooses the URL at the current retry index, with urls[0] passed as the fallback
            // value.
            String target_url = Var.getIgnoreBound(urls, messageComposer.getRetry_count(), urls[0]);
            // Host 99 URLs are used as stored, without the path; for other hosts the path is
            // joined with one slash, e.g. base "host/api" and path "login" give "host/api/login".
            if (messageComposer.getHost() != 99) {
                if (!target_url.endsWith("/") && !messageComposer.getPath().isEmpty()) {
                    target_url = target_url + "/";
                }
                target_url = target_url + messageComposer.getPath();
            }

            RequestBody request_body = null;
            if (enable_log) Log.w(messageComposer.getConnection_tag(), "Request Header: " + messageComposer.getHeader());

            // When the Activity was opened from a link, every query parameter of that link is sent
            // along under the "referer" key as a string map.
            if (context instanceof Activity && ((Activity) context).getIntent().getData() != null) {
                Uri deeplink = ((Activity) context).getIntent().getData();

                Map<String, String> params = new HashMap<>();
                for (String key: Compat.Objects_requireNonNull(deeplink).getQueryParameterNames()) {
                    params.put(key, deeplink.getQueryParameter(key));
                }
                messageComposer.addMessage("referer", params);
            }

            // POST puts the message in the body; any other method appends it to the URL and sends
            // no body.
            if (messageComposer.getRequest_method().equals("POST")) {
                MediaType media_type;
                String request_message;

                // Data type 1 sends JSON, 2 sends a form-encoded query string, and any other type
                // sends the raw value stored under "plain:holder", or an empty string when absent.
                if (messageComposer.getData_type() == 1) {
                    media_type = MediaType.parse("application/json");
                    request_message = Mapper.mapToJSON(messageComposer.getMessage()).toString();
                } else if (messageComposer.getData_type() == 2) {
                    media_type = MediaType.parse("application/x-www-form-urlencoded");
                    request_message = Mapper.mapToQueryString(messageComposer.getMessage());
                } else {
                    media_type = MediaType.parse("application/x-www-form-urlencoded");
                    request_message = Var.toString(messageComposer.getMessage().get("plain:holder"), "");
                }
                if (enable_log) Log.w(messageComposer.getConnection_tag(), "Request Message: " + request_message);

                // Only the body string is encrypted; the media type stays as chosen above.
                if (messageComposer.is_encrypted()) {
                    try {
                        request_message = Encrypt.encrypt(request_message);
                        try {
                            if (enable_log)
                                Log.w(messageComposer.getConnection_tag(), "Request Crypt: " + request_message);
                        } catch (Exception e) {
                            // logging failures are ignored
                        }
                    } catch (Exception e) {
                        // on encryption failure the plain message is sent
                    }
                }

                request_body = RequestBody.create(media_type, request_message);
            } else {
                // Uses "&" if the URL already has a query, e.g. "x?a=1" becomes "x?a=1&" plus the
                // message, else "?".
                String append_char = "?";
                if (target_url.contains("?")) {
                    append_char = "&";
                }

                // With data type 1 the JSON text itself follows the separator.
                if (messageComposer.getData_type() == 1) {
                    target_url = target_url + append_char + Mapper.mapToJSON(messageComposer.getMessage()).toString();
                } else if (messageComposer.getData_type() == 2) {
                    target_url = target_url + append_char + Mapper.mapToQueryString(messageComposer.getMessage());
                } else {
                    target_url = target_url + append_char + Var.toString(messageComposer.getMessage().get("plain:holder"), "");
                }
            }
            if (enable_log) Log.w(messageComposer.getConnection_tag(), "Request URL: [" + messageComposer.getRequest_method() + "] " + target_url);

            try {
                // The performance metric starts before the call is enqueued and is stopped in
                // onResponse when a reply arrives.
                metric = FirebasePerformance.getInstance().newHttpMetric(target_url, messageComposer.getRequest_method());
                metric.start();

                // The connection tag set here is what cancel matches against.
                Request.Builder http_builder = new Request.Builder()
                        .headers(headers)
                        .url(target_url)
                        .method(messageComposer.getRequest_method(), request_body)
                        .tag(messageComposer.getConnection_tag());

                /*
                    Set cache controller
                 */
                if (messageComposer.is_cacheable()) {
                    http_builder.cacheControl(messageComposer.getCacheControl());
                }

                Request request = http_builder.build();
                // Asynchronous; the reply comes back through onFailure or onResponse on an OkHttp
                // worker thread, not the UI thread.
                getClientInstance().newCall(request).enqueue(this);
            } catch (IllegalArgumentException e) {
                // An invalid URL or argument rejected by the request builder is treated like a
                // failed host, and the next URL is tried.
                if (enable_log)
                    Log.e(messageComposer.getConnection_tag(), "Response Failure: [ARG] " + e.getMessage());
                doRetry();
            }
        }
    }

    /**
     * A cancelled call reports code XYZ, an executed call that failed moves on to the next URL,
     * and any other failure reports code IDK.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        if (call.isCanceled()) {
            if (enable_log) Log.e(messageComposer.getConnection_tag(), "Response Failure: [---] " + e.getMessage());
            sendMessage("XYZ", context.getString(R.string.error_connection_canceled));
        } else if (call.isExecuted()) {
            if (enable_log) Log.e(messageComposer.getConnection_tag(), "Response Failure: [XXX] " + e.getMessage());
            doRetry();
        } else {
            if (enable_log) Log.e(messageComposer.getConnection_tag(), "Response Failure: [000] " + e.getMessage());
            sendMessage("IDK", context.getString(R.string.error_connection_unknown));
        }
    }

    /**
     * Runs on an OkHttp worker thread; results reach the UI only through sendMessage.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (metric != null) {
            metric.setResponsePayloadSize(response.body().contentLength());
            metric.setHttpResponseCode(response.code());

            metric.stop();
        }

        if (enable_log) Log.w(messageComposer.getConnection_tag(), "Response Header: " + response.headers().toMultimap());
        // A non-2xx reply is closed at once, since only its status and headers are used.
        if (!response.isSuccessful()) {
            response.close();
            if (enable_log) Log.e(messageComposer.getConnection_tag(), "Response Failure: [" + response.code() + "] " + response.message());
            // A 401 whose Vary header is Authorization triggers a token refresh, except when this
            // sender is itself the host-5 token request, which keeps the refresh from recursing.
            if (messageComposer.getHost() != 5
                    && response.code() == 401
                    && response.header("vary", "").equalsIgnoreCase("Authorization")) {
                doRequestToken();
            } else if (response.code() == 408 || response.code() == 504) {
                // Timeouts (408 and 504) move on to the next URL; other error statuses are
                // reported with the status code as the error code.
                doRetry();
            } else {
                sendMessage(String.valueOf(response.code()), context.getString(R.string.error_connection_denied));
            }
        } else {
            // The body is read fully as a string; the injector may then replace it before parsing.
            String response_message = response.body().string();
            if (enable_log) Log.e(messageComposer.getConnection_tag(), "Response Success: " + response_message);
            if (messageSenderInjector != null) {
                response_message = messageSenderInjector.onHTTPResponseReceived(messageComposer.getHost(), response_message);
                if (enable_log) Log.w(messageComposer.getConnection_tag(), "Mocking Response Success: " + response_message);
            }
            response.close();
            int i;
            try {
                // A JSON object reply is passed on as a map; a reply that is not an object is
                // retried below as a JSON array.
                JSONObject response_json = new JSONObject(response_message);
                // Turns an object with numeric string keys into a dense array, filling gaps with
                // empty strings, e.g. {"0":"a","2":"c"} gives ["a","","c"]; every key must parse
                // as an integer.
                if (response_json.has("additional_datas")) {
                    Map<String, Object> response_map = Mapper.jsonToMap(response_json.get("additional_datas").toString());
                    if (response_map.size() > 0) {
                        // size() > 0 guarantees at least one key, so max is never the -1 that
                        // maxIndex returns for an empty set.
                        int max = maxIndex(response_map.keySet());
                        JSONArray jSONArray = new JSONArray();
                        for (i = 0; i <= max; i++) {
                            if (response_map.containsKey(String.valueOf(i))) {
                                jSONArray.put(String.valueOf(response_map.get(String.valueOf(i))));
                            } else {
                                jSONArray.put("");
                            }
                        }
                        response_json.put("additional_datas", jSONArray);
                    }
                }
                sendMessage(BaseMessage.getEmptyInstance(Mapper.jsonToMap(response_json)));
            } catch (JSONException e) {
                try {
                    // A top-level JSON array is wrapped as a map with the list of object maps
                    // under "result"; each element must be a JSON object.
                    JSONArray response_array = new JSONArray(response_message);
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (i = 0; i < response_array.length(); i++) {
                        list.add(Mapper.jsonToMap(response_array.getJSONObject(i)));
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", list);
                    sendMessage(BaseMessage.getEmptyInstance((HashMap<String, Object>) map));
                } catch (JSONException e1) {
                    if (enable_log) Log.e(messageComposer.getConnection_tag(), "Response Failure: Respon is not JSON", e);
                    // A body that is neither object nor array is reported with code NOT and the
                    // raw body as the message.
                    sendMessage("NOT", response_message);
                }
            }
        }
    }

    /**
     * Called when a cancelable progress dialog is cancelled; it stops this sender's tagged calls,
     * and their onFailure then reports code XYZ.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        cancel();
    }

    /**
     * Returns the largest key parsed as an integer, or -1 for an empty set.
     */
    private static int maxIndex(Set<String> keys) {
        int max = -1;
        for (String key : keys) {
            max = Math.max(max, Integer.parseInt(key));
        }
        return max;
    }

    /**
     * Default process to be done for any host and request
     */
    private void preprocess() {
        // Adds the common fields and headers to the composer and, for an Activity context, shows
        // the progress dialog and calls preProcess on the UI thread.
        final MessageProcess process = messageComposer.getMessageProcess();

        // Adds the device UUID and, when the package lookup succeeds, the app's version name and
        // code to every message.
        if (context != null) {
            messageComposer.addMessage("uuid", Device.getDeviceUUID(context).toString());

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                messageComposer.addMessage("version_name", pInfo.versionName);
                messageComposer.addMessage("version_code", pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                if (enable_log)
                    Log.e(messageComposer.getConnection_tag(), "Response Failure: Nama aplikasi tidak ditemukan", e);
            }
        }

        // Both tokens are read from the sessions on every execute, so a token stored by
        // doRequestToken is used on the next attempt.
        messageComposer.addHeader("SC-Token", configSession.retrieve("prop:conf:app:token"));
        messageComposer.addHeader("Authorization", "Bearer " + appSession.retrieve("prop:app:token"));
        // The default app ids are added only when the caller has not already set them.
        if (!messageComposer.getMessage().containsKey("appid")) {
            messageComposer.addMessage("appid", "YOUR_APP_ID");
        }
        if (!messageComposer.getMessage().containsKey("app_id")) {
            messageComposer.addMessage("app_id", "YOUR_APP_ID");
        }

        if (!messageComposer.getMessage().containsKey("uuid")) {
            messageComposer.addMessage("uuid", Device.getDeviceUUID(context).toString());
        }

        // The injector sees and may change the message after all defaults are added and before the
        // body is built.
        if (messageSenderInjector != null) {
            messageSenderInjector.onBaseMessageSending(messageComposer.getMessage());
        }

        // If the Activity is finishing, neither the dialog nor preProcess runs.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MessageSender.this.messageComposer.is_show_progress()) {
                            if (progress == null) {
                                // Passing this as the listener only when cancelable lets a user
                                // cancel the dialog and with it the call through onCancel.
                                progress = new MessageSendingDialog(MessageSender.this.context,
                                        MessageSender.this.messageComposer.is_cancelable() ? MessageSender.this : null);
                            }
                            if (MessageSender.this.messageComposer.is_cancelable()) {
                                progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                            }
                            // The isShowing check keeps retries from showing the same dialog
                            // again.
                            if (!progress.isShowing()) {
                                progress.show();
                            }
                        }
                        if (process != null) {
                            process.preProcess();
                        }
                    }
                });
            }
        } else {
            // Without an Activity, preProcess runs directly on the calling thread.
            if (process != null) {
                process.preProcess();
            }
        }
    }

    /**
     * Retry the request by using the next URL, or report a failure once all URLs are used
     */
    private void doRetry() {
        // With retry_limit URLs the indexes 0 to retry_limit - 1 are tried; e.g. with 3 URLs,
        // counts 0 and 1 move on and count 2 ends.
        if (messageComposer.getRetry_count() < (retry_limit - 1)) {
            if (enable_log) Log.e(messageComposer.getConnection_tag(), "Request Retry: " + (messageComposer.getRetry_count() + 1));
            messageComposer.setRetry_count(messageComposer.getRetry_count() + 1);
            execute();
        } else {
            // The final failure, code 05 with "%" in the text replaced by the URL count, is only
            // sent when a MessageProcess is set.
            if (messageComposer.getMessageProcess() != null) {
                sendMessage("05", context.getString(R.string.error_connection_retry_fail).replace("%", String.valueOf(retry_limit)));
            }
        }
    }

    /**
     * If current token is expired, get a new one
     */
    private void doRequestToken() {
        // After three refresh replies have come back, further 401 replies end with code X401X
        // instead of another refresh.
        if (token_retry_count >= MessageSender.TOKEN_RETRY_LIMIT) {
            sendMessage("X401X", context.getString(R.string.error_connection_denied));
        } else {
            final MessageSender current = this;
            // The token request is a separate host-5 sender sending a form-encoded POST with no
            // progress dialog, no encryption and no cancel option.
            final MessageComposer composer = new MessageComposer(5, "");
            composer.setData_type(2);
            composer.setRequest_method("POST");
            composer.setIs_credential(false);
            composer.setIs_show_progress(false);
            composer.setIs_encrypted(false);
            composer.setIs_cancelable(false);
            composer.addMessage("grant_type", "client_credentials");
            composer.addMessage("client_id", "YOUR_CLIENT_ID");
            composer.addMessage("client_secret", configSession.retrieve("prop:conf:app:token"));
            // User credentials are added only when the app session is valid; otherwise only client
            // credentials are sent.
            if (appSession.isSessionValid()) {
                composer.addMessage("username", appSession.retrieve("prop:app:merchantid"));
                composer.addMessage("password", appSession.retrieve("prop:app:merchantpin"));
            }
            // afterProcess also receives error messages from the token sender; these carry no
            // access_token and so end in code 401.
            composer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                }

                @Override
                public void backgroundProcess(long bytesRead, long contentLength, boolean done) {
                }

                @Override
                public void afterProcess(BaseMessage base_message) {
                    // Counted on every token reply, successful or not, which is what the limit
                    // above checks.
                    token_retry_count++;
                    String token = Var.toString(base_message.getItem("access_token"), "");
                    if (!token.isEmpty()) {
                        appSession.store("prop:app:token", token);
                        // Runs the original request again with its current retry index, so the
                        // same URL is used with the new Authorization header.
                        current.execute();
                    } else {
                        sendMessage("401", context.getString(R.string.error_connection_denied));
                    }
                }
            });
            // Built through the composer-copy constructor, so the settings above are copied into
            // the new sender.
            MessageSender sender = new MessageSender(context, composer);
            sender.execute();
        }
    }

    /**
     * Wraps a code and text into an error BaseMessage and delivers it the same way as a parsed
     * reply.
     */
    private void sendMessage(String code, String message) {
        sendMessage(BaseMessage.getErrorInstance(code, message));
    }

    /**
     * Every outcome of a request, success or error, passes through here.
     */
    private void sendMessage(final BaseMessage base_message) {
        // The injector is notified on the calling thread, often the OkHttp worker, before the
        // switch to the UI thread.
        if (messageSenderInjector != null) {
            messageSenderInjector.onBaseMessageReceiving(base_message);
        }

        final MessageProcess process = messageComposer.getMessageProcess();
        if (context instanceof Activity) {
            // If the Activity is finishing, the result is dropped and the dialog is not dismissed.
            if (!((Activity) context).isFinishing()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before afterProcess so the callback runs with
                        // the progress dialog gone.
                        if (MessageSender.this.progress != null && MessageSender.this.progress.isShowing()) {
                            MessageSender.this.progress.dismiss();
                        }
                        if (process != null) {
                            process.afterProcess(base_message);
                        }
                    }
                });
            }
        } else {
            // Without an Activity, afterProcess runs directly on the calling thread.
            if (process != null) {
                process.afterProcess(base_message);
            }
        }
    }

    /**
     * Sets the shared static injector used by all senders from then on; null turns it off.
     */
    public static void setMessageSenderInjector(MessageSenderInjector injector) {
        messageSenderInjector = injector;
    }

    @Override
    public void onUploadStart(long upload_size) {
        // Logs the request body size in human-readable form when the upload interceptor reports
        // the start.
        Log.v("UPLOAD BENCHMARK " + messageComposer.getConnection_tag(), ": " + Locales.humanReadableByteCount(upload_size, true));
    }

    @Override
    public void onUploadProgress(long upload_size, long contentLength) {

    }

    @Override
    public void onDownloadStart(long download_size) {
        // Logs the response size in human-readable form when the download interceptor reports the
        // start.
        Log.v("DOWNLOAD BENCHMARK " + messageComposer.getConnection_tag(), ": " + Locales.humanReadableByteCount(download_size, true));
    }

    @Override
    public void onDownloadProgress(long downloaded_size, long contentLength, boolean done) {

    }
}

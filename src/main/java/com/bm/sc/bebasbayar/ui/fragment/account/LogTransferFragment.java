/*
 * Shows the merchant's incoming transfers for today as a live list. Each new view loads today's
 * payment report with MessageSender and appends one row per report entry. It also subscribes to a
 * RabbitMQ route keyed by the merchant id and puts each transfer that arrives there at the top.
 * Every row is a four-string list (time, amount, outlet id, status) wrapped in LogTransferEntity.
 * Each row then gets an outlet lookup whose failed tries are re-posted through the shared handler.
 * The handler and the queue connection are both released in onDestroyView.
 */
package com.bm.sc.bebasbayar.ui.fragment.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.BBRabbitMQ;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.QRMessage;
import com.bm.sc.bebasbayar.message.api.MerchantCheckMessage;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.ReportingMessage;
import com.bm.sc.bebasbayar.message.qr.SCTIMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.activity.account.MyQrCodeActivity;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.rabbitmq.client.Connection;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogTransferFragment extends Fragment implements View.OnClickListener {

    private FlexibleAdapter<LogTransferEntity> fAdapter;
    private LinearLayout nav_top;
    private AppSession appSession;
    /**
     * Null until BBRabbitMQ reports a created connection, so onDestroyView checks it before
     * aborting.
     */
    private Connection connection;
    /**
     * Holds the delayed getDetailId retries so they can all be dropped together when the view goes
     * away.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = new AppSession(getActivity());
        // The adapter is built in onCreate, so it outlives view recreation; each new view empties it
        // before loading the report again.
        fAdapter = new FlexibleAdapter(new ArrayList<>(), this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_log_transfer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nav_top = view.findViewById(R.id.nav_top);
        nav_top.setOnClickListener(this);
        ImageView img = view.findViewById(R.id.nav_top_icon);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_vertical);
        // The top navigation icon keeps shaking for as long as the view exists; the animation
        // never ends by itself.
        animation.setRepeatCount(Animation.INFINITE);
        img.startAnimation(animation);
        RecyclerView rv_log = view.findViewById(R.id.rv_log_transfer);
        rv_log.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        rv_log.setAdapter(fAdapter);
        fAdapter.clear();
        // Report rows are appended in the order the server returns them, while live transfers from
        // the subscription are inserted at position 0, so the newest pushed transfer stays first.
        getDataTransfer();
        subscribeTransfer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping queued callbacks stops the ten-second outlet lookup retries from running
        // against a view that no longer exists.
        handler.removeCallbacksAndMessages(null);
        // The queue connection was opened with this view, so it ends with it, and its
        // subscription with it.
        if (connection != null) {
            connection.abort();
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. Only View.GONE plays the
     * fade-out; VISIBLE and INVISIBLE both play the fade-in.
     */
    public void navVisibility(int visibility) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nav_top.setVisibility(visibility);
                nav_top.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        visibility == View.GONE ? R.anim.fade_out : R.anim.fade_in));
            }
        });
    }

    private void getDataTransfer() {
        String merchant = appSession.retrieve("prop:app:merchantid");
        ReportingMessage message = new ReportingMessage(merchant, appSession.retrieve("prop:app:merchantpin"));
        // Index 0 selects the report type and indexes 1 and 2 are both today's date, so the range
        // covers the current day only; index 4 names this merchant's incoming SCTI channel.
        message.setAdditional_dataValue(0, "payment");
        message.setAdditional_dataValue(1, DateTime.format(new Date(), "yyyy-MM-dd"));
        message.setAdditional_dataValue(2, DateTime.format(new Date(), "yyyy-MM-dd"));
        message.setAdditional_dataValue(4, "SCTI:" + merchant + ":IN");

        MessageComposer composer = new MessageComposer(1, "");
        composer.setData_type(1);
        composer.setRequest_method("POST");
        composer.setIs_cacheable(true);
        composer.setIs_show_progress(false);
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long now, long size, boolean isPublish) {
            }

            @Override
            public void afterProcess(BaseMessage m) {
                ReportingMessage message = new ReportingMessage(m);
                if (message.isOK()) {
                    // The report carries its rows under "aaData" in the first detail entry, and
                    // each row is itself a list of columns.
                    HashMap<String, Object> object = (HashMap<String, Object>) message.getData_detail().get(0);
                    if (object != null) {
                        for (ArrayList l : (ArrayList<ArrayList>) object.get("aaData")) {
                            ArrayList data = new ArrayList<>();
                            // Columns 2, 5, 4 and 6 are taken in that order to fit the row layout
                            // bindViewHolder reads: time, amount, outlet id, status.
                            data.add(l.get(2));
                            data.add(l.get(5));
                            data.add(l.get(4));
                            data.add(l.get(6));

                            // The lookup is started with the same list object the entity wraps, so
                            // when it later overwrites index 2 the displayed row changes too.
                            getDetailId(data);
                            fAdapter.addItem(new LogTransferEntity(data));
                        }
                    }
                }
            }
        });

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    private void subscribeTransfer() {
        final String merchant = new AppSession(getActivity()).retrieve("prop:app:merchantid");
        BBRabbitMQ bbRabbitMQ = new BBRabbitMQ();
        bbRabbitMQ.setEventListener(new BBRabbitMQ.RabbitEvent() {
            @Override
            public void onFailedConnect(Exception e) {

            }

            @Override
            public void onConnectionCreated(Connection connection) {
                // Kept so onDestroyView can abort the connection, which also ends this
                // subscription.
                LogTransferFragment.this.connection = connection;
            }

            @Override
            public void onSubscribed() {

            }

            @Override
            public void onReceiveMsg(Bundle b) {
                String msg = b.getString("body");
                QRMessage qrMessage = new QRMessage(Mapper.jsonToMap(msg));
                SCTIMessage d = new SCTIMessage((Map) qrMessage.get("data"));

                // The response time arrives as yyyyMMddHHmmss and is reformatted to yyyy-MM-dd
                // HH:mm:ss, the form bindViewHolder parses. A missing nominal becomes "0" and a
                // missing outlet id becomes an empty string.
                String date = Var.toString(qrMessage.get("timeresponse"), "");
                final ArrayList<String> data = new ArrayList<>();
                data.add(DateTime.parse(date, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
                data.add(Var.toString(d.get("nominal"), "0"));
                data.add(Var.toString(d.get("id_outlet"), ""));
                // The status text is matched case-insensitively against "sukses" when binding,
                // which decides the blue or red colour.
                data.add(qrMessage.isSuccess() ? "Sukses" : "Gagal");

                // The adapter is changed only on the UI thread; the row is inserted before its
                // outlet lookup starts so the lookup can find it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fAdapter.addItem(0, new LogTransferEntity(data));
                        getDetailId(data);
                    }
                });

                // Only successful transfers send a receipt broadcast; "*" in the receipt text
                // becomes a line break, and a missing receipt is sent as "invalid struk".
                if (qrMessage.isSuccess()) {
                    Intent intent = new Intent("com.bm.sc.bebasbayar.ui.activity.PrintingActivity.notifier");
                    intent.putExtra("struk", Var.toString(qrMessage.get("struks"), "invalid struk").replace("*", "\n"));
                    getActivity().sendBroadcast(intent);
                }
            }

            @Override
            public void onSubscribeFailed(Exception e) {

            }

            @Override
            public void onPublished() {

            }

            @Override
            public void onPublishFailed(Exception e) {

            }
        });
        // The broker address comes from the "rabbitmq" entry of the stored URL config.
        bbRabbitMQ.setUri(new ConfigSession(getActivity()).retrieveMap("prop:conf:url", "rabbitmq"));
        bbRabbitMQ.connect();
        bbRabbitMQ.setExchange("exchange-qrcode-services");
        // Routing by merchant id limits delivery to this merchant's transfers.
        bbRabbitMQ.setRoute(merchant);
        bbRabbitMQ.setHeaders(BBRabbitMQ.defaultSubscribeHeader(merchant));
        bbRabbitMQ.subscribe();
    }

    /**
     * Replaces the outlet id at index 2 with the lookup result. On a failed response it tries
     * again every 10 seconds until a response is OK or the view is destroyed.
     */
    private void getDetailId(final ArrayList<String> data) {
        MerchantCheckMessage mpqr = new MerchantCheckMessage(appSession.retrieve("prop:app:merchantid"));
        mpqr.setSearchId(data.get(2));
        MessageComposer composer = new MessageComposer(2, mpqr.getPath());
        composer.setIs_encrypted(false);
        composer.setIs_show_progress(false);
        composer.setIs_cacheable(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
            }

            @Override
            public void backgroundProcess(long now, long size, boolean isPublish) {

            }

            @Override
            public void afterProcess(BaseMessage m) {
                ApiMpMessageWrapper message = new ApiMpMessageWrapper(m);
                if (message.isOK()) {

                    // Rows are matched by their four values, so the first row equal to the queried
                    // list is the one updated; the loop stops there.
                    LogTransferEntity entity = new LogTransferEntity(data);
                    int x = 0;
                    for (LogTransferEntity tEntity : fAdapter.getCurrentItems()) {
                        if (tEntity.equals(entity)) {
                            entity.data.set(2, message.getDataAsString());
                            // index 2 is already changed in the shared list, so updateItem only
                            // redraws the row.
                            fAdapter.updateItem(x, entity, entity.data);
                            return;
                        }
                        x++;
                    }
                } else {
                    // A failed lookup tries again with the same list after ten seconds, and keeps
                    // doing so until the server answers OK.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getDetailId(data);
                        }
                    }, 10000);
                }
            }
        });

        MessageSender sender = new MessageSender(getActivity(), composer);
        sender.setRequestMessage(mpqr);
        sender.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nav_top) {
            ((MyQrCodeActivity) getActivity()).setPage(0);
        }
    }

    /**
     * One row of the list. equals and hashCode both use the list contents, so getDetailId can find
     * a row from a new entity built on equal values.
     */
    private class LogTransferEntity extends AbstractFlexibleItem<ViewHolder> {

        ArrayList<String> data;

        LogTransferEntity(ArrayList<String> data) {
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LogTransferEntity && ((LogTransferEntity) o).data.equals(data);
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public int hashCode() {
            return data.hashCode();
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
            ArrayList<String> data = this.data;
            // Turns the stored yyyy-MM-dd HH:mm:ss time into day, month name and time for display.
            holder.field1.setText(DateTime.parse(data.get(0), "yyyy-MM-dd HH:mm:ss", "dd MMMM, HH:mm"));
            holder.field2.setText(Locales.money(data.get(1)));
            holder.field3.setText(data.get(2));
            holder.field4.setText(data.get(3));
            holder.field4.setTextColor(data.get(3).equalsIgnoreCase("sukses") ? Color.BLUE : Color.RED);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.component_log_transfer;
        }
    }

    /**
     * field1 to field4 show data indexes 0 to 3: time, amount, outlet and status.
     */
    private class ViewHolder extends FlexibleViewHolder {

        TextView field1, field2, field3, field4;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            field1 = itemView.findViewById(R.id.field1);
            field2 = itemView.findViewById(R.id.field2);
            field3 = itemView.findViewById(R.id.field3);
            field4 = itemView.findViewById(R.id.field4);
        }
    }
}

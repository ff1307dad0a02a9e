/*
 * Shows a shipment's tracking history in a dialog. onCreateView reads the courier code, courier
 * name and receipt number from the arguments and builds the header: icon, name, receipt and a
 * placeholder status. onActivityCreated then sends a GET "tracking" request. On success the
 * callback fills the status and a list with one row per "detail" record; on failure it shows a
 * warning that dismisses the dialog. The request sender is kept in a field so detaching or
 * dismissing cancels it, and setupDefaultBundle builds the arguments this fragment reads back.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.ExpeditionHistoryAdapter;
import com.bm.sc.bebasbayar.adapter.entity.ExpeditionEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.widget.BabushkaText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpeditionHistoryFragment extends BaseDialogFragment {

    /**
     * Argument keys: setupDefaultBundle writes them and onCreateView reads them, so both must use
     * the same constants.
     */
    private final static String EXP_CODE = "exp:code";
    private final static String EXP_NAME = "exp:name";
    private final static String EXP_BILL = "exp:bill";

    private BabushkaText exp_status;
    private RecyclerView exp_time_marker;

    /**
     * Empty defaults keep toLowerCase and the request items working when no arguments are given;
     * getString with a default also returns "" for a missing or null entry.
     */
    private String exp_code = "";
    private String exp_name = "";
    private String exp_bill = "";

    private MessageSender ms;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_expedition_history;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);

        Bundle bundlex = getArguments();
        if (bundlex != null) {
            this.exp_code = bundlex.getString(EXP_CODE, "");
            this.exp_name = bundlex.getString(EXP_NAME, "");
            this.exp_bill = bundlex.getString(EXP_BILL, "");
        }

        ConfigSession cs = new ConfigSession(getActivity());
        // Icon URL is the configured "dashboard" base plus a lower-cased code, e.g. code "ABC"
        // gives base + "assets/img/expedisi/exp-abc.png".
        String base_url = cs.retrieveMap("prop:conf:url", "dashboard");

        ImageView icon = view.findViewById(R.id.exp_icon);
        // The courier drawable is shown while loading and again if the image fails, so the header
        // never stays blank.
        Glide.with(this)
                .load(base_url + "assets/img/expedisi/exp-" + exp_code.toLowerCase() + ".png")
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_icon8_courier)
                        .override(icon.getWidth(), icon.getHeight())
                        .error(R.drawable.ic_icon8_courier)
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(icon);

        TextView exp = view.findViewById(R.id.exp_name);
        exp.setText(exp_name);

        BabushkaText exp_resi = view.findViewById(R.id.exp_resi);
        // Each label is two pieces: a smaller gray caption (0.7 relative size) and a bold value.
        exp_resi.addPiece(new BabushkaText.Piece.Builder("Nomor Resi: ").textColor(Color.GRAY).textSizeRelative(0.7f).build());
        exp_resi.addPiece(new BabushkaText.Piece.Builder(exp_bill).textColor(Color.GREEN).style(Typeface.BOLD).build());
        exp_resi.display();

        exp_status = view.findViewById(R.id.exp_status);
        exp_status.addPiece(new BabushkaText.Piece.Builder("Status: ").textColor(Color.GRAY).textSizeRelative(0.7f).build());
        // The "-" is piece index 1, which afterProcess overwrites through getPiece(1); adding
        // another piece before it would change which text gets replaced.
        exp_status.addPiece(new BabushkaText.Piece.Builder("-").textColor(Color.BLUE).style(Typeface.BOLD).build());
        exp_status.display();

        exp_time_marker = view.findViewById(R.id.exp_time_marker);
        exp_time_marker.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Turns off the list's own nested scrolling so it scrolls together with the enclosing
        // layout.
        exp_time_marker.setNestedScrollingEnabled(false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // The query carries the courier code as "exp" and the receipt as "number", both taken from
        // the arguments.
        APIMessageWrapper amw = new APIMessageWrapper();
        amw.setItem("exp", exp_code);
        amw.setItem("number", exp_bill);

        // Configured as a GET that sends credentials, is unencrypted and shows a progress
        // indicator while running.
        MessageComposer mc = new MessageComposer(2, "tracking");
        mc.setRequest_method("GET");
        mc.setData_type(2);
        mc.setIs_credential(true);
        mc.setIs_encrypted(false);
        mc.setIs_show_progress(true);

        mc.setMessageProcess(new MessageProcess() {

            @Override
            public void preProcess() {

            }

            @Override
            public void backgroundProcess(long progress, long max, boolean is_progress) {

            }

            @Override
            public void afterProcess(BaseMessage message) {
                APIMessageWrapper amwx = new APIMessageWrapper(message);
                if (amwx.isOK()) {
                    // Only the first data element is read; it must be a map holding "status" and a
                    // "detail" list.
                    Map<String, Object> values = (Map<String, Object>) amwx.getData().get(0);

                    exp_status.getPiece(1).setText(Var.toString(values.get("status"), "").toUpperCase());
                    exp_status.display();

                    // Build the tracking timeline from the "detail" entries
                    List<Map<String, Object>> temporary = (List) Var.toArrayList(values.get("detail"));

                    // Each detail record becomes one timeline entry that repeats the courier name;
                    // status text is upper-cased to match the header.
                    List<ExpeditionEntity> tracks = new ArrayList<>();
                    for (Map<String, Object> obj : temporary) {
                        ExpeditionEntity track = new ExpeditionEntity();

                        track.setExp_name(exp_name);
                        // The time must match "yyyy-MM-dd HH:mm:ss"; a missing value is passed to
                        // the parser as "".
                        track.setWaktu(DateTime.parse(Var.toString(obj.get("waktu"), ""), "yyyy-MM-dd HH:mm:ss"));
                        track.setPesan(Var.toString(obj.get("pesan"), ""));
                        track.setPosisi(Var.toString(obj.get("posisi"), ""));
                        track.setStatus(Var.toString(obj.get("status"), "").toUpperCase());

                        tracks.add(track);
                    }

                    // A new adapter is set on every successful response, replacing any earlier
                    // list.
                    ExpeditionHistoryAdapter adapter = new ExpeditionHistoryAdapter(tracks);
                    exp_time_marker.setAdapter(adapter);
                } else {
                    // Shows the server's "keterangan" text, or a fixed not-found message when
                    // absent; closing the warning dismisses this dialog whatever status the
                    // callback gets.
                    Affinity.info(getActivity(), -1, getString(R.string.title_warning), Var.toString(amwx.getItem("keterangan"), "Data pengiriman tidak ditemukan, silahkan ulangi beberapa saat lagi."), new BBCallback<Boolean>() {
                        @Override
                        public void do_callback(int status, Boolean data) {
                            dismiss();
                        }
                    });
                }
            }
        });

        // Sent only after onCreateView has assigned exp_status and exp_time_marker, because the
        // callback writes to them.
        ms = new MessageSender(getActivity(), mc);
        ms.setRequestMessage(amw);
        ms.execute();
    }

    @Override
    public void onDetach() {
        // ms stays null until onActivityCreated runs, so it is checked before cancelling.
        if (ms != null) {
            ms.cancel();
        }

        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (ms != null) {
            ms.cancel();
        }

        super.onDismiss(dialog);
    }

    @Override
    public Bundle setupDefaultBundle(Object... params) {
        Bundle bundle = new Bundle();

        if (params.length > 0 && params[0] instanceof String)
            bundle.putString("title:tag", params[0].toString());

        if(params.length > 1 && params[1] instanceof String)
            bundle.putString(EXP_CODE, params[1].toString());

        if(params.length > 2 && params[2] instanceof String)
            bundle.putString(EXP_NAME, String.valueOf(params[2]));

        if(params.length > 3 && params[3] instanceof String)
            bundle.putString(EXP_BILL, String.valueOf(params[3]));

        return bundle;
    }

}

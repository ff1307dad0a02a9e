/*
 * Shows a train booking's wagons and seat grid, lets the user pick one seat per adult passenger,
 * and sends the choice as a seat request. onCreate reads the extras that composeBundle writes,
 * sets up a horizontal wagon button list and a vertical seat list, then calls populateSeatMap to
 * turn the seat JSON into seat_map, keyed by wagon. Tapping a wagon reaches adapterResult, which
 * rebuilds the map and swaps in that wagon's rows. The save button checks the selection, sends a
 * KeretaMessage with product code NKAISEAT and, on success, returns the wagon, rows and columns in
 * the result intent.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.KeretaSeatEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.entity.TrainScheduleEntity;
import com.bm.sc.bebasbayar.adapter.list.ButtonAdapter;
import com.bm.sc.bebasbayar.adapter.list.KeretaSeatAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.KeretaMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.ViewAnimator;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Mapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements AdapterInvoker so that both adapters report taps back through adapterResult.
 */
public class KeretaSeatActivity extends BaseActivity implements AdapterInvoker {

    /**
     * Every extra key is this prefix plus a number, e.g. "KSA1" for the booking code, so
     * composeBundle, onCreate and the result bundle must keep the same numbers.
     */
    public static final String KSA_PREFIX = "KSA";
    private String train_subclass, train_class;
    private String book_code;
    /**
     * Number of seats the user must pick; it is 0 when the extra is absent.
     */
    private int pax_adult;

    /**
     * Maps a wagon key such as "EKS-3" to its seat rows; populateSeatMap clears and refills it
     * each time it runs.
     */
    private HashMap<String, ArrayList<KeretaSeatEntity>> seat_map = new HashMap<>();
    private ButtonAdapter buttonAdapter;
    private KeretaSeatAdapter keretaSeatAdapter;

    private TextView seat_pointer_text;
    private TextView seat_wagon_text;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_kereta_seat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras the views and adapters are never set up, and finish runs from the warning
        // dialog's callback instead.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            book_code = bundle.getString(KSA_PREFIX + "1", "");
            train_class = bundle.getString(KSA_PREFIX + "16", "");
            train_subclass = bundle.getString(KSA_PREFIX + "17", "");
            pax_adult = bundle.getInt(KSA_PREFIX + "18", 0);

            // The same economy flag picks the header here and is handed to KeretaSeatAdapter
            // below.
            if (isEconomy()) {
                findViewById(R.id.seat_header_economy).setVisibility(View.VISIBLE);
                findViewById(R.id.seat_header_non_economy).setVisibility(View.GONE);
            } else {
                findViewById(R.id.seat_header_economy).setVisibility(View.GONE);
                findViewById(R.id.seat_header_non_economy).setVisibility(View.VISIBLE);
            }

            RecyclerView seat_wagon_list = (RecyclerView) findViewById(R.id.seat_wagon);
            seat_wagon_list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            buttonAdapter = new ButtonAdapter(this);
            buttonAdapter.setViewAnimator(ViewAnimator.createAnimator(seat_wagon_list));
            seat_wagon_list.setAdapter(buttonAdapter);

            RecyclerView seat_recycler = (RecyclerView) findViewById(R.id.seat_recycler);
            seat_recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            keretaSeatAdapter = new KeretaSeatAdapter(this, isEconomy(), pax_adult);
            keretaSeatAdapter.setViewAnimator(ViewAnimator.createAnimator(seat_recycler));
            seat_recycler.setAdapter(keretaSeatAdapter);

            seat_pointer_text = (TextView) findViewById(R.id.seat_pointer_text);
            // The wagon and seat labels start with an empty placeholder until a wagon is set or
            // seats are picked.
            seat_pointer_text.setText(Compat.Html_fromHtml(getString(R.string.train_chosen_seat, "")));

            seat_wagon_text = (TextView) findViewById(R.id.seat_wagon_text);
            seat_wagon_text.setText(Compat.Html_fromHtml(getString(R.string.train_chosen_wagon, "")));

            View save_button = findViewById(R.id.btn_save);
            // onClick handles btn_save itself and passes every other view id to BaseActivity.
            save_button.setOnClickListener(this);

            // Must run after both adapters and both text views are assigned, because
            // populateSeatMap writes into all of them.
            populateSeatMap(bundle.getString(KSA_PREFIX + "60", ""));
        } else {
            Affinity.info(this, 2, getString(R.string.title_warning),
                    getString(R.string.train_err_empty_data), new BBCallback<Boolean>() {
                @Override
                public void do_callback(int identifier, Boolean result) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_save) {
            // The seat adapter's wagon name is set only by populateSeatMap or by a wagon tap, so
            // an empty name means no wagon is active.
            if (keretaSeatAdapter.getNama_gerbong().isEmpty()) {
                Affinity.info(this, false, getString(R.string.train_err_invalid_wagon));
            } else {
                ArrayList<String> chosen = keretaSeatAdapter.getSeat_choosen();
                // Exactly pax_adult seats are required, e.g. 2 adults with 1 seat picked is
                // rejected; the isEmpty check also rejects a request with no seats when pax_adult
                // is 0.
                if (chosen.isEmpty() || chosen.size() != pax_adult) {
                    Affinity.info(this, false, getString(R.string.train_err_seat_match));
                } else {
                    String seatNumber = "";
                    String seatNumberEx = "";
                    final ArrayList<String> chosen_rows = new ArrayList<>(chosen.size());
                    final ArrayList<String> chosen_cols = new ArrayList<>(chosen.size());
                    String wagonNumberEx = keretaSeatAdapter.getNama_gerbong();
                    // The wagon key splits into two parts, and a missing part becomes "0", e.g.
                    // "EKS-3" gives "EKS" and "3", and "EKS" gives "EKS" and "0".
                    String[] wagonInfo = wagonNumberEx.split("-");
                    final String wagonNumber0 = Var.getIgnoreBound(wagonInfo, 0, "0");
                    final String wagonNumber1 = Var.getIgnoreBound(wagonInfo, 1, "0");
                    // Each pass prepends a comma, which substring(1) strips later; for wagon
                    // "EKS-3" and seats 12A and 12B this gives "12A,12B" and
                    // "EKS-3/12A,EKS-3/12B".
                    for (String ch : chosen) {
                        seatNumberEx += "," + wagonNumberEx + "/" + ch;
                        seatNumber += "," + ch;
                        // The leading digits of a seat label are the row and the rest the column,
                        // e.g. "12A" gives "12" and "A".
                        chosen_rows.add(ch.replaceAll("\\D+$", ""));
                        chosen_cols.add(ch.replaceAll("^\\d+", ""));
                    }

                    // The request carries the merchant id and PIN held in the app session.
                    KeretaMessage message = new KeretaMessage(appSession.retrieve("prop:app:merchantid"),
                            appSession.retrieve("prop:app:merchantpin"));
                    message.setProcessingProductCode("NKAISEAT");
                    // substring(1) cannot fail here because the check above guarantees at least
                    // one chosen seat.
                    message.setAdditional_dataValue(56, seatNumber.substring(1));   //chosen seats
                    message.setAdditional_dataValue(55, book_code); //booking code
                    //seat #1
                    message.setAdditional_dataValue(61, wagonNumber0);
                    message.setAdditional_dataValue(62, wagonNumber1);
                    message.setAdditional_dataValue(63, wagonNumber0);
                    message.setAdditional_dataValue(64, wagonNumber1);
                    message.setAdditional_dataValue(65, chosen_rows.get(0));
                    message.setAdditional_dataValue(66, chosen_cols.get(0));
                    message.setAdditional_dataValue(67, wagonNumber0);
                    message.setAdditional_dataValue(68, wagonNumber1);
                    //seat #2
                    message.setAdditional_dataValue(69, chosen.size() > 1 ? chosen_rows.get(1) : "");
                    message.setAdditional_dataValue(70, chosen.size() > 1 ? chosen_cols.get(1) : "");
                    message.setAdditional_dataValue(71, wagonNumber0);
                    message.setAdditional_dataValue(72, wagonNumber1);
                    //seat #3
                    message.setAdditional_dataValue(73, chosen.size() > 2 ? chosen_rows.get(2) : "");
                    message.setAdditional_dataValue(74, chosen.size() > 2 ? chosen_cols.get(2) : "");
                    message.setAdditional_dataValue(75, wagonNumber0);
                    message.setAdditional_dataValue(76, wagonNumber1);
                    //seat #4
                    message.setAdditional_dataValue(77, chosen.size() > 3 ? chosen_rows.get(3) : "");
                    message.setAdditional_dataValue(78, chosen.size() > 3 ? chosen_cols.get(3) : "");
                    message.setAdditional_dataValue(84, seatNumberEx.substring(1));  //chosen seats with wagon

                    // The request is sent as an encrypted, credentialed POST with a progress
                    // indicator.
                    MessageComposer composer = new MessageComposer(1, "");
                    composer.setData_type(1);
                    composer.setRequest_method("POST");
                    composer.setIs_credential(true);
                    composer.setIs_encrypted(true);
                    composer.setIs_show_progress(true);
                    // Only afterProcess acts; the other two callbacks are left empty.
                    composer.setMessageProcess(new MessageProcess() {
                        @Override
                        public void preProcess() {

                        }

                        @Override
                        public void backgroundProcess(long current, long total, boolean isProgress) {

                        }

                        @Override
                        public void afterProcess(BaseMessage baseMessage) {
                            // The reply is wrapped as a KeretaMessage; on success the info
                            // dialog's callback returns the result, and on failure the activity
                            // stays open so the user can choose again.
                            final KeretaMessage msg = new KeretaMessage(baseMessage);
                            if (msg.isOK()) {
                                Affinity.info(KeretaSeatActivity.this, 1, getString(R.string.title_info), msg.getMessageDescription(), new BBCallback<Boolean>() {
                                    @Override
                                    public void do_callback(int identifier, Boolean result) {
                                        // The result holds only the second wagon part ("KSA62")
                                        // and the row and column lists ("KSA65", "KSA66"); the
                                        // first wagon part is not returned.
                                        Bundle bundle = new Bundle();
                                        bundle.putString(KSA_PREFIX + "62", wagonNumber1);
                                        bundle.putStringArrayList(KSA_PREFIX + "65", chosen_rows);
                                        bundle.putStringArrayList(KSA_PREFIX + "66", chosen_cols);

                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            } else {
                                Affinity.info(KeretaSeatActivity.this, false, msg.getMessageDescription());
                            }
                        }
                    });

                    // The reply comes back through the composer's afterProcess above.
                    MessageSender sender = new MessageSender(this, composer);
                    sender.setRequestMessage(message);
                    sender.execute();
                }
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void adapterResult(BaseAdapter adapter, Object result, int position) {
        // A wagon tap re-parses the original seat JSON from the intent, which resets the map and
        // preselects the first wagon, and then switches the seat list to the tapped wagon's key.
        if (adapter instanceof ButtonAdapter && result instanceof ProdukListEntity) {
            ProdukListEntity prodEntity = (ProdukListEntity) result;
            String seatString = getIntent().getExtras().getString(KSA_PREFIX + "60", "");
            populateSeatMap(seatString);

            keretaSeatAdapter.updateList(seat_map.get(prodEntity.getCode()));
            keretaSeatAdapter.setNama_gerbong(prodEntity.getCode());

            //update chosen seats
            String chosenSeats = keretaSeatAdapter.getSeat_choosen().toString().replace("[", "").replace("]", "");
            seat_wagon_text.setText(Compat.Html_fromHtml(getString(R.string.train_chosen_wagon, prodEntity.getCode())));
            seat_pointer_text.setText(Compat.Html_fromHtml(getString(R.string.train_chosen_seat, chosenSeats)));
        } else if (adapter instanceof KeretaSeatAdapter) {
            String chosenSeats = keretaSeatAdapter.getSeat_choosen().toString().replace("[", "").replace("]", "");
            seat_pointer_text.setText(Compat.Html_fromHtml(getString(R.string.train_chosen_seat, chosenSeats)));
        }
    }

    /**
     * Expects a JSON array of wagons, each [part0, part1, seats], where each seat is [row, column,
     * subclass, flag]; malformed JSON gives an empty list, so no wagon buttons are shown.
     */
    private void populateSeatMap(String seat_string) {
        ArrayList geter;

        try {
            JSONArray jSeat = new JSONArray(seat_string);
            geter = Mapper.jsonToList(jSeat);
        } catch (JSONException ex) {
            geter = new ArrayList();
        }

        seat_map.clear();
        ArrayList<ProdukListEntity> seat_buttons = new ArrayList<>();

        for (Object gInterator : geter) {
            if (gInterator instanceof ArrayList) {
                ArrayList gItem = (ArrayList) gInterator;
                // The first two wagon elements form the key and the button label, e.g. "EKS" and 3
                // give "EKS-3".
                String key = gItem.get(0).toString() + "-" + gItem.get(1).toString();
                // SparseArray keeps its keys sorted, so rows come out in ascending row number
                // whatever order the JSON uses.
                SparseArray<KeretaSeatEntity> row_finder = new SparseArray<>();
                // wagons without a seat list are skipped entirely
                if (gItem.get(2) instanceof ArrayList) {
                    for (Object sInterator : (ArrayList) gItem.get(2)) {
                        ArrayList sItem = (ArrayList) sInterator;
                        // A seat is 1 only when its subclass equals train_subclass and its flag is
                        // not "1"; e.g. subclass "A" with flag "0" on an "A" booking gives 1, and
                        // any other case gives 0.
                        int seat_state = sItem.get(2).equals(train_subclass) && !sItem.get(3).equals("1") ? 1 : 0;
                        // A non-numeric row becomes row 0 and a missing column becomes "X", which
                        // matches no case below, so the row exists but no column is set.
                        int seat_index = Var.toInt(sItem.get(0), 0);
                        String col_index = Var.toString(sItem.get(1), "X");

                        if (row_finder.get(seat_index) == null) {
                            row_finder.put(seat_index, new KeretaSeatEntity(String.valueOf(seat_index)));
                        }

                        // Only columns A to F are stored; any other letter is dropped.
                        switch (col_index) {
                            case "A":
                                row_finder.get(seat_index).setColA(seat_state);
                                break;
                            case "B":
                                row_finder.get(seat_index).setColB(seat_state);
                                break;
                            case "C":
                                row_finder.get(seat_index).setColC(seat_state);
                                break;
                            case "D":
                                row_finder.get(seat_index).setColD(seat_state);
                                break;
                            case "E":
                                row_finder.get(seat_index).setColE(seat_state);
                                break;
                            case "F":
                                row_finder.get(seat_index).setColF(seat_state);
                                break;
                        }
                    }
                    ArrayList<KeretaSeatEntity> finalVal = new ArrayList<>(row_finder.size());
                    for (int i = 0; i < row_finder.size(); i++)
                        finalVal.add(row_finder.valueAt(i));

                    ProdukListEntity listEntity = new ProdukListEntity(key, key);
                    // Wagon keys starting with "ARS" get the ARS logo, and all others get the KAI
                    // logo.
                    listEntity.setDrawable_res(key.startsWith("ARS") ? R.drawable.ic_bb_logo_ars : R.drawable.ic_bb_logo_kai);
                    seat_buttons.add(listEntity);

                    seat_map.put(key, finalVal);
                }
            }
        }
        // The button list is replaced even when it is empty, which clears the buttons of an
        // earlier parse.
        buttonAdapter.updateList(seat_buttons);

        // seat_buttons.get(0) is in range here because each map entry was added together with a
        // button; a duplicate key overwrites its map entry but still adds a second button.
        if (!seat_map.isEmpty()) {
            String firstKey = seat_buttons.get(0).getCode();
            seat_wagon_text.setText(Compat.Html_fromHtml(getString(R.string.train_chosen_wagon, firstKey)));
            keretaSeatAdapter.updateList(seat_map.get(firstKey));
            keretaSeatAdapter.setNama_gerbong(firstKey);
        }
    }

    private boolean isEconomy() {
        // Economy means the class name matches, ignoring case, the name that TrainScheduleEntity
        // gives for code "K"; train_class defaults to "" so it is not null here.
        return train_class.equalsIgnoreCase(TrainScheduleEntity.getClassName("K"));
    }

    /**
     * Callers use this to build the launch extras, so its key numbers must stay in step with the
     * reads in onCreate and adapterResult.
     */
    public static Bundle composeBundle(String book_code, String train_class,
                                       String train_subclass, int pax_adult, String seat_text) {
        Bundle bundle = new Bundle();
        bundle.putString(KSA_PREFIX + "1", book_code);
        bundle.putString(KSA_PREFIX + "16", train_class);
        bundle.putString(KSA_PREFIX + "17", train_subclass);
        bundle.putInt(KSA_PREFIX + "18", pax_adult);
        bundle.putString(KSA_PREFIX + "60", seat_text);
        return bundle;
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected String getClassSimpleName() {
        return "keretaseat";
    }
}

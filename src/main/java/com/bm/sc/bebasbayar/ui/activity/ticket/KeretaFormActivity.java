/*
 * Collects passenger and buyer details for one chosen train schedule and sends them as a booking
 * request. onCreate reads the schedule entity and search message from the intent extras, and
 * initUI shows the trip summary and builds one tappable panel per adult, then one per infant, in a
 * single layout. Tapping a panel opens a passenger dialog, and onDialogClosing writes the returned
 * Bundle into that panel's tags and text. The book button checks the phone number, then copies
 * every panel's tagged data into a copy of the search message at fixed additional-data slots.
 * doBook posts that message, stores the reply in the data session and moves on to the booking
 * screen.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.TrainScheduleEntity;
import com.bm.sc.bebasbayar.adapter.holder.TrainBookDataHolder;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.PassengerComposer;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.KeretaMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.kereta.AdultPassengerTab;
import com.bm.sc.bebasbayar.ui.fragment.kereta.ChildBabyPassengerTab;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.BuyerFragment;
import com.bm.sc.bebasbayar.ui.widget.BabushkaText;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.ViewTagger;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KeretaFormActivity extends BaseActivity implements BaseDialogFragment.OnDialogClosingListener {

    private static final String REGEX_NAME = "[^a-zA-Z' \\-\\.\\,]";

    private final String KEY_CASHBACK = "TRAIN_CASHBACK";

    /**
     * Maps station codes to display names, parsed from the "prop:temp:station" session value;
     * lookups fall back to the raw code when a name is missing.
     */
    private HashMap<String, String> rute_map;
    /**
     * Passenger counts read in initUI from additional-data slots 18 and 20; they fix how many
     * panels exist and where infant panels start (index pax_adult onward).
     */
    private int pax_adult, pax_infant;
    private TrainScheduleEntity trainScheduleEntity;
    /**
     * Schedule search message passed in the extras; the booking message is built as a copy of it,
     * so the route and count slots carry over.
     */
    private KeretaMessage scheduleMessage;
    private TextView input_handphone, input_email;
    private LinearLayout ticketing_passenger_panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Data Pemesanan");
        Bundle extras = getIntent().getExtras();
        // Without extras there is no schedule to book, so a warning dialog is shown and the
        // activity finishes once it is closed; initUI is never called in that case.
        if (extras != null) {
            // The schedule entity is stored under the key String.valueOf(14), that is "14".
            trainScheduleEntity = (TrainScheduleEntity) extras.getSerializable(String.valueOf(14));
            scheduleMessage = TicketingHelper.getKeretaMessageFromBundle(this, extras);
            rute_map = MessageParser.parseKeretaRoute(dataSession.retrieve("prop:temp:station"));
            initUI();
        } else {
            Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.train_err_empty_data), new BBCallback<Boolean>() {
                @Override
                public void do_callback(int statusCode, Boolean isOK) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_book) {
            String handp = input_handphone.getText().toString();
            // The number must start with 0 or 62 followed by 6 to 18 digits, e.g. "08123456"
            // passes (0 plus 7 digits) while "+628123456" fails on the plus sign.
            if (!TextUtils.isEmpty(handp) && handp.matches("(0|62)[0-9]{6,18}")) {
                // Counts come from slots 18 (adult), 19 (child) and 20 (infant); the child count
                // enters only the amount below, since panels are built just for adults and
                // infants.
                int adult = Var.toInt(scheduleMessage.getValueFromAdditional_data(18), 0);
                int child = Var.toInt(scheduleMessage.getValueFromAdditional_data(19), 0);
                int infan = Var.toInt(scheduleMessage.getValueFromAdditional_data(20), 0);
                int price_adult = trainScheduleEntity.getPrice();
                int price_child = Var.toInt(trainScheduleEntity.getPrice_child(), 0);
                int price_infant = Var.toInt(trainScheduleEntity.getPrice_infant(), 0);
                KeretaMessage msg = new KeretaMessage(scheduleMessage);
                msg.setProcessingProductCode("NKAIBOOK");
                msg.setAdditional_dataValue(15, trainScheduleEntity.getKode_gerbong());
                msg.setAdditional_dataValue(87, trainScheduleEntity.getNama_gerbong());
                msg.setAdditional_dataValue(16, TrainScheduleEntity.getClassName(trainScheduleEntity.getKelas()));
                msg.setAdditional_dataValue(17, trainScheduleEntity.getSubkelas());
                msg.setAdditional_dataValue(13, trainScheduleEntity.getArrival_date());
                msg.setAdditional_dataValue(91, trainScheduleEntity.getArrival_time());
                msg.setAdditional_dataValue(89, trainScheduleEntity.getDeparture_time());
                msg.setAdditional_dataValue(53, handp); // phone
                msg.setAdditional_dataValue(93, String.valueOf(price_adult));
                msg.setAdditional_dataValue(94, String.valueOf(price_child));
                msg.setAdditional_dataValue(95, String.valueOf(price_infant));
                // Total is each unit price times its count, e.g. 2 adults at 100000 with 1 infant
                // at 0 gives "200000".
                msg.setIncludesValue("amount", String.valueOf((price_adult * adult) + (price_child * child) + (price_infant * infan)));

                String book_date = DateTime.format(new Date(), "yyyy-MM-dd");
                String customer_id = "";
                boolean error = false;

                // Each adult takes four slots starting at 21: name at 21+4i, booking date at
                // 22+4i, phone at 23+4i and identity number at 24+4i, so the second adult (i=1)
                // fills 25 to 28.
                for (int index = 0; index < pax_adult; index++) {
                    TextView adult_panel = getPanelChildByPosition(index);
                    Object ready = ViewTagger.getTag(adult_panel, R.id.ticketing_passenger_data);
                    Object ready_flag = ViewTagger.getTag(adult_panel, R.id.ticketing_passenger_flag);
                    // A panel counts as filled only when onDialogClosing has set both its data
                    // Bundle and its flag tag; otherwise it is marked red and booking is blocked,
                    // but the loop still checks every remaining panel.
                    if (ready instanceof Bundle && ready_flag != null) {
                        Bundle bundle = (Bundle) ready;
                        String identity = bundle.getString("val:noid");
                        msg.setAdditional_dataValue(index * 4 + 21, bundle.getString("val:name"));
                        msg.setAdditional_dataValue(index * 4 + 23, bundle.getString("val:phone"));
                        // The first adult's identity number doubles as the customer id, placed in
                        // slot 0 and in the "customer_id_1" include, and is appended to every
                        // infant name.
                        if (index == 0) {
                            customer_id = identity;
                            msg.setIncludesValue("customer_id_1", identity);
                            msg.setAdditional_dataValue(0, identity);
                        }
                        msg.setAdditional_dataValue(index * 4 + 24, identity);
                        msg.setAdditional_dataValue(index * 4 + 22, book_date);
                    } else {
                        error = true;
                        showError(adult_panel);
                    }
                }

                for (int index = 0; index < pax_infant; index++) {
                    // infant panels follow the adult panels
                    TextView infan_panel = getPanelChildByPosition(pax_adult + index);
                    Object ready = ViewTagger.getTag(infan_panel, R.id.ticketing_passenger_data);
                    Object ready_flag = ViewTagger.getTag(infan_panel, R.id.ticketing_passenger_flag);
                    if (ready instanceof Bundle && ready_flag != null) {
                        Bundle bundle = (Bundle) ready;
                        // Each infant takes two slots from 45: "name#customer_id" at 45+2i and
                        // birth date at 46+2i, so the second infant (i=1) uses 47 and 48; if adult
                        // 0 was not filled, customer_id is still empty here.
                        msg.setAdditional_dataValue(index * 2 + 45, bundle.getString("val:name") + "#" + customer_id);
                        msg.setAdditional_dataValue(index * 2 + 46, bundle.getString("val:date"));
                    } else {
                        error = true;
                        showError(infan_panel);
                    }
                }

                // Any missing panel stops the request; all unfilled panels have already been
                // marked by showError.
                if (error) {
                    Affinity.info(this, false, "Mohon lengkapi data penumpang!");
                } else {
                    doBook((Button) v, msg);
                }
            } else {
                Affinity.info(this, false, "Mohon isi dengan nomor handphone yang valid !");
            }
        } else if (v.getId() == R.id.train_buyer_insert) {
            // Finds the first adult panel whose text lacks "ID - ", the marker onDialogClosing
            // writes into every filled adult panel.
            int position = 0;
            for (; position < pax_adult; position++) {
                TextView panel = getPanelChildByPosition(position);
                if (!panel.getText().toString().contains("ID - ")) {
                    break;
                }
            }
            // every adult panel is filled: start again from the first one
            if (position >= pax_adult) {
                position = 0;
            }

            Bundle bundle = new Bundle();
            // Prefills the adult dialog with the account owner's name and the typed phone, turning
            // a "62" prefix into "0", e.g. "628123" becomes "08123".
            bundle.putString("val:name", appSession.retrieve("prop:app:ownername"));
            String phone = input_handphone.getText().toString();
            bundle.putString("val:phone", phone.startsWith("62") ? "0" + phone.substring(2) : phone);
            AdultPassengerTab tab = new AdultPassengerTab();
            Bundle temp = tab.setupDefaultBundle(position, bundle);
            // The dialog also receives the name, identity and phone already entered for every
            // adult panel.
            temp.putSerializable("val:saved", adultBundleInserted());
            tab.setArguments(temp);
            tab.setOnDialogClosingListener(this);
            tab.show(getSupportFragmentManager(), "AdultTab");
        } else if (v.getId() == R.id.train_buyer_edit) {
            BuyerFragment tab = new BuyerFragment();
            Bundle bundle = tab.setupDefaultBundle(input_handphone.getText().toString(), input_email.getText().toString());
            tab.setArguments(bundle);
            tab.setOnDialogClosingListener(this);
            tab.show(getSupportFragmentManager(), "BuyerTab");
        } else {
            // Passenger panels carry their class, position and data as view tags; a class ending
            // in "ADT" opens the adult dialog, "CHD" or "INF" opens the child/baby dialog with
            // type 1 for child and 2 otherwise, and any other view goes to the base handler.
            String tag = Var.toString(ViewTagger.getTag(v, R.id.ticketing_passenger_class), "");
            Object position = ViewTagger.getTag(v, R.id.ticketing_passenger_position);
            Object data = ViewTagger.getTag(v, R.id.ticketing_passenger_data);
            if (tag.endsWith("ADT")) {
                AdultPassengerTab tabs = new AdultPassengerTab();
                Bundle bundle = tabs.setupDefaultBundle(position, data);
                bundle.putSerializable("val:saved", adultBundleInserted());
                tabs.setArguments(bundle);
                tabs.setOnDialogClosingListener(this);
                tabs.show(getSupportFragmentManager(), "AdultTab");
            } else if (tag.endsWith("CHD") || tag.endsWith("INF")) {
                ChildBabyPassengerTab tabs = new ChildBabyPassengerTab();
                Bundle bundle = tabs.setupDefaultBundle(tag.endsWith("CHD") ? 1 : 2, position, data);
                tabs.setArguments(bundle);
                tabs.setOnDialogClosingListener(this);
                tabs.show(getSupportFragmentManager(), tag.endsWith("CHD") ? "ChildTab" : "InfantTab");
            } else super.onClick(v);
        }
    }

    @Override
    public void onDialogClosing(BaseDialogFragment tabs, Object response) {
        if (response instanceof Bundle) {
            Bundle result = (Bundle) response;
            if (tabs instanceof AdultPassengerTab || tabs instanceof ChildBabyPassengerTab) {
                String replace;
                int position, lines;

                if (tabs instanceof ChildBabyPassengerTab) {
                    // Child/baby results are numbered from zero within their own group, so they
                    // are shifted past the adult panels, e.g. infant 0 with 2 adults lands on
                    // panel 2.
                    position = pax_adult + result.getInt("tab:position");
                    lines = 1;
                    replace = "<b>Penumpang Bayi " + ((result.getInt("tab:position")) + 1) + "</b><br>";
                    replace += result.getString("val:name");
                    // The birth date line is added, and the panel grows from 1 to 3 lines, only
                    // when the date parses to a day before the last midnight.
                    if (!result.getString("val:date", "").isEmpty()) {
                        Date birth = DateTime.parse(result.getString("val:date", ""), "yyyy-MM-dd");
                        if (DateTime.isBeforeDay(birth, DateTime.getLastMidnight())) {
                            lines = 3;
                            replace += "<br/>Tanggal Lahir: <b>" + DateTime.format(birth, "dd-MMMM-yyyy") + "</b>";
                        }
                    }
                } else {
                    position = result.getInt("tab:position");
                    lines = 4;
                    replace = "<b>Penumpang Dewasa " + ((result.getInt("tab:position")) + 1) + "</b><br>";
                    replace += result.getString("val:name");
                    replace += "<br/>(" + result.getString("val:phone") + ")";
                    // This "ID - " line is what the buyer-insert button looks for to decide
                    // whether an adult panel is already filled.
                    replace += "<br/>ID - " + result.getString("val:noid");
                }

                // A negative position from the dialog leaves every panel unchanged.
                if (position < 0) return;

                // Filled panels get an edit icon tinted with the primary colour to show they can
                // be reopened.
                Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_edit_black_18dp);
                icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_ATOP);
                TextView panel = getPanelChildByPosition(position);
                panel.setAllCaps(false);
                panel.setTextSize(13);
                panel.setLines(lines);
                panel.setText(Compat.Html_fromHtml(replace));
                panel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorHeading, null));
                panel.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                // Setting both tags is what makes the panel pass the check in the book-button
                // handler; the flag alone is not enough, the data must be a Bundle.
                ViewTagger.setTag(panel, R.id.ticketing_passenger_data, result);
                ViewTagger.setTag(panel, R.id.ticketing_passenger_flag, true);
            } else {
                String phone = result.getString("val:handphone");
                String email = result.getString("val:email");
                input_handphone.setText(phone);
                input_email.setText(email);
            }
        }
    }

    @Override
    public void onDialogClosed(BaseDialogFragment tab) {
    }

    /**
     * Builds one map per adult panel in order, holding its name, identity and phone (empty strings
     * for missing keys), for the adult dialog's "val:saved" argument.
     */
    private ArrayList<Map<String, String>> adultBundleInserted() {
        ArrayList<Map<String, String>> list = new ArrayList<>();
        for (int index = 0; index < pax_adult; index++) {
            Bundle bundle = (Bundle) ViewTagger.getTag(getPanelChildByPosition(index), R.id.ticketing_passenger_data);
            Map<String, String> map = new HashMap<>();
            map.put("val:name", bundle.getString("val:name", ""));
            map.put("val:noid", bundle.getString("val:noid", ""));
            map.put("val:phone", bundle.getString("val:phone", ""));
            list.add(map);
        }
        return list;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    protected String getClassSimpleName() {
        return "keretaform";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_kereta_form;
    }

    /**
     * Fills the buyer fields from the app session, shows the route summary, then builds the
     * passenger panels and the price; it runs only after the schedule data, the message and
     * rute_map are set in onCreate.
     */
    private void initUI() {
        input_handphone = (TextView) findViewById(R.id.train_buyer_phone);
        input_handphone.setText(appSession.retrieve("prop:app:handphone"));
        input_email = (TextView) findViewById(R.id.train_buyer_email);
        input_email.setText(appSession.retrieve("prop:app:email"));
        ((TextView) findViewById(R.id.train_buyer_name)).setText(appSession.retrieve("prop:app:ownername"));
        findViewById(R.id.train_buyer_edit).setOnClickListener(this);
        findViewById(R.id.train_buyer_insert).setOnClickListener(this);

        // init item_train
        String crt_date = scheduleMessage.getValueFromAdditional_data(12);
        // Slot 12 holds the departure date as yyyyMMdd and is reformatted into a long
        // day-and-month form for display.
        crt_date = DateTime.parse(crt_date, "yyyyMMdd", "EEEE, dd MMMM yyyy");
        ((TextView) findViewById(R.id.crt_time)).setText(crt_date);
        String crt_name = Var.toString(trainScheduleEntity.getNama_gerbong(), "0");
        ((ImageView) findViewById(R.id.crt_train_icon)).setImageResource(crt_name.startsWith("ARS") ? R.drawable.ic_bb_logo_ars : R.drawable.ic_bb_logo_kai);
        ((TextView) findViewById(R.id.crt_train_name)).setText(Var.toString(trainScheduleEntity.getKode_gerbong(), "0") + " - " + crt_name);
        ((TextView) findViewById(R.id.crt_train_class)).setText(Var.toString(TrainScheduleEntity.getClassName(trainScheduleEntity.getKelas()), "") +
                " - Subklas: " + Var.toString(trainScheduleEntity.getSubkelas(), "0"));

        String org = scheduleMessage.getValueFromAdditional_data(10);
        String dep_time = trainScheduleEntity.getDeparture_time();
        // Times arrive as HHmm, so "0730" is shown as "07:30".
        String dep_time_text = dep_time.substring(0, 2) + ":" + dep_time.substring(2);
        ((TextView) findViewById(R.id.tf_org)).setText(Var.toString(rute_map.get(org), org));
        BabushkaText tf_org = (BabushkaText) findViewById(R.id.tf_org);

        // The origin is shown as its station name in black with the code in parentheses below it
        // in grey; slot 10 holds the origin code and slot 11 the destination.
        BabushkaText.Piece org1 = new BabushkaText.Piece.Builder(Var.toString(rute_map.get(org), org))
                .textColor(ResourcesCompat.getColor(getResources(), R.color.Black, null)).build();
        tf_org.addPiece(org1);
        BabushkaText.Piece org2 = new BabushkaText.Piece.Builder(Var.toString("\n(" + org + ")", ""))
                .textColor(ResourcesCompat.getColor(getResources(), R.color.Gray, null)).build();
        tf_org.addPiece(org2);
        tf_org.display();

        BabushkaText tf_dep_time = (BabushkaText) findViewById(R.id.tf_dep_time);
        tf_dep_time.addPiece(
                new BabushkaText
                        .Piece
                        .Builder(dep_time_text + "\n")
                        .textSizeRelative(1.2f)
                        .build());
        tf_dep_time.addPiece(
                new BabushkaText
                        .Piece
                        .Builder(trainScheduleEntity.getDay() + " " + getMonth(trainScheduleEntity.getMonth()))
                        .textSizeRelative(0.7f)
                        .build());
        tf_dep_time.display();

        // The destination block mirrors the origin block, but its day and month come from the
        // arrival date string instead of the entity's day and month fields.
        String des = scheduleMessage.getValueFromAdditional_data(11);
        String arv_time = trainScheduleEntity.getArrival_time();
        String arv_date = trainScheduleEntity.getArrival_date();
        String arv_time_text = arv_time.substring(0, 2) + ":" + arv_time.substring(2);
        ((TextView) findViewById(R.id.tf_des)).setText(Var.toString(rute_map.get(des), des));
        BabushkaText tf_des = (BabushkaText) findViewById(R.id.tf_des);

        BabushkaText.Piece des1 = new BabushkaText.Piece.Builder(Var.toString(rute_map.get(des), des))
                .textColor(ResourcesCompat.getColor(getResources(), R.color.Black, null)).build();
        tf_des.addPiece(des1);
        BabushkaText.Piece des2 = new BabushkaText.Piece.Builder(Var.toString("\n(" + des + ")", ""))
                .textColor(ResourcesCompat.getColor(getResources(), R.color.Gray, null)).build();
        tf_des.addPiece(des2);
        tf_des.display();

        BabushkaText tf_arv_time = (BabushkaText) findViewById(R.id.tf_arv_time);
        tf_arv_time.addPiece(
                new BabushkaText
                        .Piece
                        .Builder(arv_time_text + "\n")
                        .textSizeRelative(1.2f)
                        .build());
        tf_arv_time.addPiece(
                new BabushkaText
                        .Piece
                        .Builder(Var.toInt(arv_date.substring(6), 0) + " " + getMonth(Var.toInt(arv_date.substring(4, 6), 0)))
                        .textSizeRelative(0.7f)
                        .build());
        tf_arv_time.display();

        ((TextView) findViewById(R.id.tf_duration)).setText(TicketingHelper.getDuration(dep_time, arv_time));

        ticketing_passenger_panel = (LinearLayout) findViewById(R.id.train_passenger_panel);
        pax_adult = Var.toInt(scheduleMessage.getValueFromAdditional_data(18), 0);
        pax_infant = Var.toInt(scheduleMessage.getValueFromAdditional_data(20), 0);
        PassengerComposer composer = new PassengerComposer(this);
        // Adults are added first and infants after them; getPanelChildByPosition and every loop
        // above rely on that order.
        for (int index = 0; index < pax_adult; index++) {
            TextView panel = composer.composeAdult(index, null, null);
            panel.setOnClickListener(this);
            ticketing_passenger_panel.addView(panel);
        }

        for (int index = 0; index < pax_infant; index++) {
            TextView panel = composer.composeBabyChild(index, false);
            panel.setOnClickListener(this);
            ticketing_passenger_panel.addView(panel);
        }

        BabushkaText price = (BabushkaText) findViewById(R.id.train_ticket_price);
        // The price shown is the adult price times the adult count only; the amount sent on
        // booking also counts children and infants.
        String amount = Locales.money((trainScheduleEntity.getPrice()) * pax_adult);
        amount = amount.replaceAll("\\s", "");
        // The formatted amount is split around its last dot, e.g. a string like "XY150.000"
        // becomes "XY" in superscript, "150" enlarged and subscripted, and ".000" subscripted;
        // without a dot it is shown as plain text.
        int poss = amount.lastIndexOf(".");
        if (poss >= 0) {
            BabushkaText.Piece segment1 = new BabushkaText
                    .Piece
                    .Builder(amount.substring(0, 2))
                    .textColor(ResourcesCompat.getColor(getResources(), R.color.colorNominal, null))
                    .superscript()
                    .build();
            BabushkaText.Piece segment2 = new BabushkaText
                    .Piece
                    .Builder(amount.substring(2, poss))
                    .textSizeRelative(2.0f)
                    .subscript()
                    .textColor(ResourcesCompat.getColor(getResources(), R.color.colorNominal, null))
                    .build();
            BabushkaText.Piece segment3 = new BabushkaText
                    .Piece
                    .Builder(amount.substring(poss))
                    .textColor(ResourcesCompat.getColor(getResources(), R.color.colorNominal, null))
                    .subscript()
                    .build();
            price.addPiece(segment1);
            price.addPiece(segment2);
            price.addPiece(segment3);
            price.display();
        } else price.setText(amount);

        findViewById(R.id.btn_book).setOnClickListener(this);

        // Hides the outer ends of the two timeline markers so only the segment between departure
        // and arrival is drawn.
        int transparent = ResourcesCompat.getColor(getResources(), R.color.colorTransparent, null);
        ((TimelineView) findViewById(R.id.timeline_start)).setStartLine(transparent, 1);
        ((TimelineView) findViewById(R.id.timeline_end)).setEndLine(transparent, 0);
    }

    /**
     * Turns a 1-based month number into a short month name, e.g. 1 gives "Jan" and 12 gives "Des";
     * 0, 13 or any other out-of-range value gives an empty string.
     */
    String getMonth(int month) {
        String[] mon = { "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des" };
        try {
            return mon[month - 1];
        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Sends the booking as a POST with credentials, encryption and a progress indicator; the
     * button shows a loading state before the request and is reset as soon as any reply arrives.
     */
    private void doBook(Button btn, KeretaMessage message) {
        MessageComposer composer = new MessageComposer(1, "");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                Buttonizer.loading(btn);
            }

            @Override
            public void backgroundProcess(long amount_fetched, long amount_total, boolean is_need_update) {
                // DO NOTHING
            }

            @Override
            public void afterProcess(BaseMessage ms) {
                Buttonizer.reset(btn);
                final KeretaMessage booking = new KeretaMessage(ms);
                // On success the reply's description is shown first, and only when that dialog is
                // closed is the booking saved and the next screen opened; the return keeps the
                // failure message from appearing too.
                if (booking.isOK()) {
                    Affinity.info(KeretaFormActivity.this, 1, getString(R.string.title_info),
                            booking.getMessageDescription(), new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int statusCode, Boolean isOK) {
                                    // Stores the reference id, admin fee, description, reply slots
                                    // and the schedule's cashback as JSON under
                                    // "prop:temp:train:book" before handing over to
                                    // KeretaBookingActivity through Affinity.purge.
                                    TrainBookDataHolder book_data = new TrainBookDataHolder(booking.getValueFromIncludes("reff_id"));
                                    book_data.setAdmin(booking.getValueFromIncludes("admin"));
                                    book_data.setDescription(booking.getMessageDescription());
                                    book_data.setAdditional_data(booking.getAdditional_datas());
                                    book_data.setCashback(String.valueOf(trainScheduleEntity.getCashback()));
                                    dataSession.store("prop:temp:train:book", TrainBookDataHolder.toJSON(book_data));
                                    Affinity.purge(KeretaFormActivity.this, KeretaBookingActivity.class);
                                }
                            });

                    return;
                }

                Affinity.info(KeretaFormActivity.this, false, booking.getMessageDescription());
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(message);
        sender.execute();
    }

    /**
     * Positions outside 0 to pax_adult + pax_infant - 1, including negatives, fall back to the
     * first panel rather than returning null.
     */
    private TextView getPanelChildByPosition(int position) {
        if (position < 0 || position >= pax_adult + pax_infant) return (TextView) ticketing_passenger_panel.getChildAt(0);
        return (TextView) ticketing_passenger_panel.getChildAt(position);
    }

    /**
     * Turns the panel red and appends the hint once; the hint is checked case-insensitively, so
     * repeated booking attempts do not stack it.
     */
    private void showError(TextView panel) {
        panel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorButtonDanger, null));
        String old_text = panel.getText().toString();
        if (!old_text.toLowerCase().contains("mohon diisi dan dilengkapi")) {
            panel.setText(Compat.Html_fromHtml(old_text + "<br/><i>mohon diisi dan dilengkapi</i>"));
        }
    }
}

/*
 * Collects passenger and buyer details for one chosen flight and sends them as a booking request.
 * onCreate reads the intent extras, builds the route, icon and per-airline config lookups, then
 * calls initUI, which draws the flight segments and one passenger slot per adult, child and infant
 * while a price check fills in the fare and cashback. Passenger and buyer dialogs return bundles
 * through onDialogClosing, which stores them in the adapter slots. The book button encodes every
 * slot into numbered additional-data fields and, when all are filled, doBook posts the message and
 * opens the booking detail screen. initUI, onClick and onDialogClosing all rely on the same slot
 * order: adults, then children, then infants.
 */
package com.bm.sc.bebasbayar.ui.activity.ticket;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.BaseAdapter;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRoute2Entity;
import com.bm.sc.bebasbayar.adapter.entity.AirplaneRouteEntity;
import com.bm.sc.bebasbayar.adapter.entity.PassengerEntity;
import com.bm.sc.bebasbayar.adapter.entity.PlaneScheduleEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.adapter.holder.TicketDataHolder;
import com.bm.sc.bebasbayar.adapter.list.AirplaneRoute2Adapter;
import com.bm.sc.bebasbayar.adapter.list.PassengerAdapter;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.Buttonizer;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.TicketingHelper;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.AdapterInvoker;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.mp.PesawatMessage;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.AdultPassengerTab;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.BuyerFragment;
import com.bm.sc.bebasbayar.ui.fragment.pesawat.ChildBabyPassengerTab;
import com.bm.sc.bebasbayar.ui.widget.BabushkaText;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.DateTime;
import com.bm.sc.util.format.Locales;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PesawatFormActivity extends BaseActivity implements BaseDialogFragment.OnDialogClosingListener, AdapterInvoker {

    /**
     * Keys of the intent extras read by onCreate: PRODUCT_TAG holds the serialized airline entity,
     * FLIGHT_TAG the flight string that initUI splits into segments, and ROUTES_TAG the route
     * array handed to PlaneScheduleEntity.
     */
    public static final String PRODUCT_TAG = "product:tag";
    public static final String FLIGHT_TAG = "flight:tag";
    public static final String ROUTES_TAG = "routes:tag";
    public static final String PRICE_TAG = "price:tag";

    /**
     * Airline entity from the extras; its code keys the config map and the icon map, and it
     * becomes the booking's product code.
     */
    private ProdukListEntity maskapaiData;
    /**
     * Search message rebuilt from the extras and used as the template for every booking message;
     * it carries the dates in fields 14 and 15, the passenger counts in 16 to 18 and, after a
     * successful price check, the price in 67.
     */
    private PesawatMessage scheduleMessage;
    /**
     * Supplies the four route values for fields 22 to 25 and the airline code used for the
     * cashback lookup.
     */
    private PlaneScheduleEntity scheduleData;

    /**
     * Airport code to display text; initUI shows a code as it stands when the map has no entry for
     * it.
     */
    private HashMap<String, String> rute_map;
    /**
     * Keyed by airline code, and also by airline code plus "_" plus a two-character flight prefix
     * for segments flown under a different code.
     */
    private HashMap<String, ProdukListEntity> icon_map;

    /**
     * Flight description whose segments are separated by '>'; set to empty in the constructor so
     * it is never null before onCreate assigns it.
     */
    private String flight_datas;
    /**
     * The raw number is stored with WidgetHelper.setProductIdTag and read back with
     * getProductIdTag, while the visible text is the dash-grouped form, so booking and the buyer
     * dialog read the stored value rather than the text.
     */
    private TextView plane_buyer_phone;
    private TextView plane_buyer_email;
    /**
     * Per-airline flags copied into a primitive array so they can go into a Bundle with
     * putBooleanArray for adult slots and the adult dialog.
     */
    private boolean[] config_item;

    /**
     * Read from fields 16, 17 and 18 in initUI, defaulting to 0; they fix the slot ranges: adults
     * at 0 to pax_adult-1, children next, infants last.
     */
    private int pax_adult;
    private int pax_child;
    private int pax_infant;

    private PassengerAdapter passengerAdapter;

    public PesawatFormActivity() {
        flight_datas = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is nothing to book, so the else branch shows a warning and finishes
        // the activity once it is dismissed.
        Bundle messageBundle = getIntent().getExtras();
        if(messageBundle != null) {
            maskapaiData = (ProdukListEntity) messageBundle.getSerializable(PRODUCT_TAG);
            scheduleMessage = TicketingHelper.getPesawatMessageFromBundle(PesawatFormActivity.this, messageBundle);
            // Both dates go through DateTime.parse with the pattern pair yyyy-MM-dd and
            // MM/dd/yyyy; initUI later reads field 14 with MM/dd/yyyy, so this step has to come
            // before it.
            scheduleMessage.setAdditional_dataValue(15, DateTime.parse(scheduleMessage.getValueFromAdditional_data(15), "yyyy-MM-dd", "MM/dd/yyyy"));
            scheduleMessage.setAdditional_dataValue(14, DateTime.parse(scheduleMessage.getValueFromAdditional_data(14), "yyyy-MM-dd", "MM/dd/yyyy"));

            rute_map = MessageParser.parsePesawatRoute(dataSession.retrieve("prop:temp:route"));
            icon_map = TicketingHelper.getMaskapaiMap();

            flight_datas = messageBundle.getString(FLIGHT_TAG);
            scheduleData = new PlaneScheduleEntity(maskapaiData, flight_datas, messageBundle.getStringArray(ROUTES_TAG));

            // The flags for this airline are looked up by its code and unboxed one by one into
            // config_item.
            HashMap<String, ArrayList<Boolean>> config = MessageParser.parseMaskapaiConfig(dataSession.retrieve("prop:temp:maskapai:config"));
            ArrayList<Boolean> data = Var.toArrayList(config.get(maskapaiData.getCode()));

            config_item = new boolean[data.size()];
            for (int i = 0; i < data.size(); i++) {
                config_item[i] = data.get(i);
            }

            // initUI runs before the price check so the views, the buyer fields and the passenger
            // adapter exist before the callback or any click uses them.
            initUI();
            // The result of the price check fills plane_ticket_price; on success it also starts
            // the cashback lookup.
            TicketingHelper.pesawatCheckPrice(PesawatFormActivity.this, scheduleMessage, scheduleData, new BBCallback<PesawatMessage>() {
                @Override
                public void do_callback(int requestCode, final PesawatMessage message) {
                    BabushkaText ticketPrice = (BabushkaText) findViewById(R.id.plane_ticket_price);
                    if (message.isOK()) {
                        // Kept on the message the booking copies, so the booking can tell a price change.
                        scheduleMessage.setAdditional_dataValue(67, message.getValueFromAdditional_data(67));
                        // Whitespace is removed and the string is cut into three styled pieces:
                        // the first two characters as superscript, the part up to the last dot at
                        // twice the size, and the rest from the last dot on. For a string such as
                        // "Rp1.250.000" the pieces are "Rp", "1.250" and ".000".
                        String price = Locales.money(message.getValueFromAdditional_data(67)).replaceAll("\\s", "");
                        int dotIndex = price.lastIndexOf(".");

                        // With no dot at all the price is shown as plain text without the split.
                        if (dotIndex >= 0) {
                            int priceColor = ResourcesCompat.getColor(getResources(), R.color.colorNominal, null);

                            ticketPrice.addPiece(new BabushkaText.Piece.Builder(price.substring(0, 2))
                                    .textColor(priceColor)
                                    .superscript()
                                    .build());

                            ticketPrice.addPiece(new BabushkaText.Piece.Builder(price.substring(2, dotIndex))
                                    .textSizeRelative(2f)
                                    .subscript()
                                    .textColor(priceColor)
                                    .build());

                            ticketPrice.addPiece(new BabushkaText.Piece.Builder(price.substring(dotIndex))
                                    .textColor(priceColor)
                                    .subscript()
                                    .build());

                            ticketPrice.display();

                        } else {
                            ticketPrice.setText(price);
                        }

                        // The cashback query uses the checked price as a number, falling back to 0
                        // when it cannot be parsed.
                        TicketingHelper.getCashback(PesawatFormActivity.this, scheduleData.getMaskapai().getCode(),
                                Var.toDouble(message.getValueFromAdditional_data(67), 0), new BBCallback() {
                                    @Override
                                    public void do_callback(int requestCode, Object data) {
                                        double cashback = Var.toDouble(data, 0);
                                        // The cashback view stays in its layout state unless the
                                        // returned amount is above 0.
                                        if(cashback > 0){
                                            findViewById(R.id.cashback).setVisibility(View.VISIBLE);
                                            ((TextView) findViewById(R.id.cashback)).setText("Cashback sampai " + Locales.money(Var.toDouble(data,0)));
                                        }
                                    }
                                });

                    } else {
                        // On a failed check the description replaces the price and is also shown
                        // in an info dialog.
                        ticketPrice.setText(message.getMessageDescription());
                        Affinity.info(PesawatFormActivity.this, false, message.getMessageDescription());
                    }
                }
            });

        } else {
            // Shown only when the activity was started without extras; finish runs from the dialog
            // callback.
            Affinity.info(this, 2, getString(R.string.title_warning), getString(R.string.plane_err_empty_data), new BBCallback<Boolean>() {
                @Override
                public void do_callback(int requestCode, Boolean status) {
                    finish();
                }
            });
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_pesawat_form;
    }

    @Override
    protected String getClassSimpleName() {
        return "pesawatform";
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    /**
     * This screen is never offered as a favourite.
     */
    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Builds a new booking message from scheduleMessage, marks it step 5 and adds the route
        // fields before encoding passengers.
        if(view.getId() == R.id.btn_book){
            PesawatMessage message = new PesawatMessage(scheduleMessage);
            message.setProductCode(maskapaiData.getCode());
            message.setStep(5);
            message.setAdditional_dataValue(22, scheduleData.getRoute_0());
            message.setAdditional_dataValue(23, scheduleData.getRoute_1());
            message.setAdditional_dataValue(24, scheduleData.getRoute_2());
            message.setAdditional_dataValue(25, scheduleData.getRoute_3());

            // Running slot index shared by the three loops below, so it walks the adapter in the
            // same adult, child, infant order initUI built it in.
            int passengerData = 0;
            boolean noInvalidFound = true;
            String phoneFix = "";

            // Phone and email are both required; when either is empty noInvalidFound becomes
            // false, but the loops still run so every unfilled passenger slot is flagged too.
            String handphone = WidgetHelper.getProductIdTag(plane_buyer_phone);
            String email = plane_buyer_email.getText().toString();

            if(!handphone.isEmpty() && !email.isEmpty()) {
                phoneFix = handphone;
            } else {
                noInvalidFound = false;
            }

            // Maps the titles picked in the dialogs to booking codes, with "MR" given as the
            // fallback for a title not in the map.
            HashMap<String, String> titleMap = new HashMap<>();
            titleMap.put("Tn","MR");
            titleMap.put("Ny","MRS");
            titleMap.put("Nn","MS");

            // Field numbers interleave the three types in triples: adult i goes to 26+3*i, child i
            // to 27+3*i and infant i to 28+3*i. With two adults and one child, fields 26 and 29
            // hold adults and 27 holds the child.
            for(int i=0; i<pax_adult; i++){
                PassengerEntity entity = passengerAdapter.getItem(passengerData++);
                Bundle passenger = entity.getBundle();

                if(entity.isBundle_updated() && passenger != null){
                    // Adult record, semicolon-separated: type, title code, first and last name,
                    // birth date reformatted as in onCreate, id number, phone twice, an empty
                    // value, address, the "val:pos" value, email, id type and the "val:nat" value,
                    // with a trailing semicolon.
                    message.setAdditional_dataValue(26+3*i, "ADT;"+Var.toString(titleMap.get(passenger.getString("val:title")),"MR")+";"+
                            passenger.getString("val:fname")+";"+
                            passenger.getString("val:lname")+";"+
                            DateTime.parse(passenger.getString("val:date"), "yyyy-MM-dd", "MM/dd/yyyy")+";"+
                            passenger.getString("val:noid")+";"+
                            phoneFix+";"+
                            handphone+";"+ "" +";"+
                            passenger.getString("val:address")+";"+
                            passenger.getString("val:pos")+";"+
                            email+";"+
                            passenger.getString("val:typeid")+";"+
                            passenger.getString("val:nat")+";"
                    );
                } else {
                    // passengerData has already been incremented, so the slot just read is
                    // passengerData - 1.
                    showError(passengerData - 1);
                    noInvalidFound = false;
                }
            }

            // The map is refilled with the child titles; "Ny" has no entry here, so it falls back
            // to "MR" like any other unknown title. Infants use this same map.
            titleMap.clear();
            titleMap.put("Tn","MSTR");
            titleMap.put("Nn","MISS");

            for(int i=0; i<pax_child; i++){
                PassengerEntity entity = passengerAdapter.getItem(passengerData++);
                Bundle passenger = entity.getBundle();

                if(entity.isBundle_updated() && passenger != null) {
                    // Child and infant records are shorter: type, title code, names and birth
                    // date, followed by a constant 1.
                    message.setAdditional_dataValue(27+3*i, "CHD;"+Var.toString(titleMap.get(passenger.getString("val:title")),"MR")+";"+
                            passenger.getString("val:fname")+";"+
                            passenger.getString("val:lname")+";"+
                            DateTime.parse(passenger.getString("val:date"), "yyyy-MM-dd", "MM/dd/yyyy")+";1"
                    );
                } else {
                    showError(passengerData - 1);
                    noInvalidFound = false;
                }
            }

            for(int i=0; i<pax_infant; i++){
                PassengerEntity entity = passengerAdapter.getItem(passengerData++);
                Bundle passenger = entity.getBundle();

                if(entity.isBundle_updated() && passenger != null) {
                    message.setAdditional_dataValue(28+3*i, "INF;"+Var.toString(titleMap.get(passenger.getString("val:title")),"MR")+";"+
                            passenger.getString("val:fname")+";"+
                            passenger.getString("val:lname")+";"+
                            DateTime.parse(passenger.getString("val:date"), "yyyy-MM-dd", "MM/dd/yyyy")+";1"
                    );
                } else {
                    showError(passengerData - 1);
                    noInvalidFound = false;
                }
            }

            // One message covers both a missing buyer field and any missing passenger; booking
            // only starts when nothing was flagged.
            if(!noInvalidFound){
                Affinity.info(PesawatFormActivity.this, true, getString(R.string.error_required_field, "Data Pemesan dan Data Penumpang"));
            } else {
                doBook((Button) view, message);
            }

        } else if (view.getId() == R.id.plane_buyer_edit){
            String phone = WidgetHelper.getProductIdTag(plane_buyer_phone);
            String email = plane_buyer_email.getText().toString();
            BuyerFragment buyerFragment = new BuyerFragment();
            buyerFragment.setArguments(buyerFragment.setupDefaultBundle(phone, email));
            buyerFragment.setOnDialogClosingListener(this);
            buyerFragment.show(getSupportFragmentManager(), "BuyerTab");

        } else if(view.getId() == R.id.plane_buyer_insert) {
            // Fills the first adult slot from the account owner's name.
            String name = appSession.retrieve("prop:app:ownername");
            String first_name, last_name;

            first_name = last_name = name;
            // Splitting on word runs leaves the separators, so more than one piece means at least
            // one separator; the name is split only when a space is among them. With "A B C",
            // first_name becomes "A B" and last_name "C". A name without a space keeps the whole
            // name in both.
            if(name.split("\\w+").length>1 && name.lastIndexOf(' ') >= 0){
                last_name = name.substring(name.lastIndexOf(" ")+1);
                first_name = name.substring(0, name.lastIndexOf(' '));
            }

            AdultPassengerTab adultPassengerTab = new AdultPassengerTab();
            // Position 0 sends the dialog's result to the first adult slot when onDialogClosing
            // stores it.
            adultPassengerTab.setArguments(adultPassengerTab.setupDefaultBundle(0,  config_item, "", first_name, last_name));
            adultPassengerTab.setOnDialogClosingListener(this);
            adultPassengerTab.show(getSupportFragmentManager(), "AdultTab");

        } else {
            // Any other view goes to the base class handler.
            super.onClick(view);
        }
    }

    @Override
    public void onDialogClosed(BaseDialogFragment baseDialogFragment) {

    }

    /**
     * Only Bundle results are handled; passenger dialogs update a slot and any other dialog is
     * treated as the buyer dialog.
     */
    @Override
    public void onDialogClosing(BaseDialogFragment okDialogFragment, Object data) {
        if(data instanceof Bundle){
            Bundle passBundle = (Bundle)data;

            if(okDialogFragment instanceof AdultPassengerTab || okDialogFragment instanceof ChildBabyPassengerTab) {
                Date date = null;
                int position = 0;
                String title;
                String fname;
                String lname;

                if(okDialogFragment instanceof ChildBabyPassengerTab){
                    // "tab:position" is the index within the passenger's own type, so it is
                    // shifted past the earlier types: "pass:age" 1 means a child, anything else an
                    // infant. With 2 adults and 1 child, infant 0 lands in slot 2+1+0 = 3.
                    position = passBundle.getInt("tab:position");
                    if(passBundle.getInt("pass:age") == 1)
                        position = position + pax_adult;
                    else
                        position = position + pax_adult + pax_child;

                    // Prefers "val:title:name" and falls back to "val:title" when it is missing.
                    title = passBundle.getString("val:title:name", passBundle.getString("val:title"));
                    fname = passBundle.getString("val:fname");
                    lname = passBundle.getString("val:lname");
                    // A birth date is kept only when it falls before the last midnight; a date of
                    // today or later leaves it null.
                    if(!passBundle.getString("val:date", "").isEmpty()) {
                        date = DateTime.parse(passBundle.getString("val:date", ""), "yyyy-MM-dd");
                        if(!DateTime.isBeforeDay(date, DateTime.getLastMidnight())) date = null;
                    }
                } else {
                    position = passBundle.getInt("tab:position");
                    title = passBundle.getString("val:title:name", passBundle.getString("val:title"));
                    fname = passBundle.getString("val:fname");
                    lname = passBundle.getString("val:lname");
                    if(!passBundle.getString("val:date", "").isEmpty()) {
                        date = DateTime.parse(passBundle.getString("val:date", ""), "yyyy-MM-dd");
                        if(!DateTime.isBeforeDay(date, DateTime.getLastMidnight())) date = null;
                    }
                }

                // Positions outside the organic items are ignored, so a stale or bad position
                // changes nothing.
                if(position >= 0 && position < passengerAdapter.getOrganicItemCount()){
                    PassengerEntity entity = passengerAdapter.getItem(position);
                    if(entity != null){
                        // Displays as "title. first last", for example "Tn. A B".
                        entity.setName(title+". "+fname+" "+lname);
                        entity.setBirthdate(date);
                        entity.setBundle(passBundle);
                        // Marking the bundle updated lets the book button accept this slot;
                        // clearing the checked flag removes the error mark left by showError.
                        entity.setBundle_updated(true);
                        entity.setBundle_checked(false);

                        passengerAdapter.notifyItemChanged(position);
                    }
                }
            } else {
                // The phone is stored as the tag with its dash-grouped text, the same way initUI
                // sets it.
                String phone = passBundle.getString("val:handphone");
                String email = passBundle.getString("val:email");

                WidgetHelper.setProductIdTag(plane_buyer_phone, phone, Locales.formatCreditCard(phone, "-"));
                plane_buyer_email.setText(email);
            }
        }
    }

    /**
     * A tapped passenger slot reopens the dialog for its type with its position and stored bundle,
     * so an edit returns to the same slot.
     */
    @Override
    public void adapterResult(BaseAdapter invoker, Object data, int requestCode) {
        if (data instanceof PassengerEntity) {
            PassengerEntity passengerEntity = (PassengerEntity) data;
            boolean isChild = passengerEntity.getType().equals("CHD");

            if( passengerEntity.getType().equals("ADT") ){
                AdultPassengerTab adultPassengerTab = new AdultPassengerTab();
                adultPassengerTab.setArguments(adultPassengerTab.setupDefaultBundle(passengerEntity.getPosition(), passengerEntity.getBundle()));
                adultPassengerTab.setOnDialogClosingListener(this);
                adultPassengerTab.show(getSupportFragmentManager(), "AdultTab");

            } else if( passengerEntity.getType().equals("CHD") || passengerEntity.getType().equals("INF") ){
                ChildBabyPassengerTab childBabyPassengerTab = new ChildBabyPassengerTab();
                // Age code 1 means a child and 2 an infant, which is what onDialogClosing reads
                // back from "pass:age" to pick the slot offset.
                childBabyPassengerTab.setArguments(childBabyPassengerTab.setupDefaultBundle((isChild)?1:2, passengerEntity.getPosition(), passengerEntity.getBundle()));
                childBabyPassengerTab.setOnDialogClosingListener(this);
                childBabyPassengerTab.show(getSupportFragmentManager(), (isChild)?"ChildTab":"InfantTab");

            }
        }
    }

    @Override
    public Activity getInvokerActivity() {
        return this;
    }

    private void initUI(){
        // Field 14 is already in MM/dd/yyyy from onCreate and is shown with weekday, day, month
        // name and year.
        String date1 = DateTime.parse(scheduleMessage.getValueFromAdditional_data(14), "MM/dd/yyyy", "EEEE, dd MMMM yyyy");
        ((TextView) findViewById(R.id.plane_date)).setText(date1);

        // When the airline entity has no logo, the one from icon_map for the same code is used.
        if(maskapaiData.getDrawable_res() == null){
            maskapaiData.setDrawable_res(icon_map.get(maskapaiData.getCode()).getDrawable_res());
        }

        int logoId = maskapaiData.getDrawable_res();
        String airlineName = maskapaiData.getName();
        ArrayList<AirplaneRoute2Entity> routes = new ArrayList<>();

        // Each segment is split on spaces. More than four tokens means the flight code spans two
        // tokens, as in "XX 123 AAA BBB 06:00-08:50", giving code "XX123", departure AAA, arrival
        // BBB and times 06:00 and 08:50; otherwise the code is a single token. Missing tokens
        // become "-".
        String[] route_list = flight_datas.split("\\>");
        String previous_flight_code = "";
        String flight_code;
        String departure_time;
        String arrival_time;
        String departure_airport_code;
        String arrival_airport_code;

        int route_part_length;
        int departure_code_position;
        int departure_time_position;
        int arrival_code_position;

        for(int i=0; i<route_list.length; i++){
            String[] route = route_list[i].trim().split(" ");
            route_part_length = route.length;
            if(route_part_length > 4){
                flight_code = Var.getIgnoreBound(route, 0, "") + Var.getIgnoreBound(route, 1, "");
                departure_code_position = 2;
                departure_time_position = 4;
                arrival_code_position = 3;
            } else {
                flight_code = Var.getIgnoreBound(route, 0, "");
                departure_code_position = 1;
                departure_time_position = 3;
                arrival_code_position = 2;
            }

            String[] time = Var.getIgnoreBound(route, departure_time_position, "-").split("\\-");
            departure_time = Var.getIgnoreBound(time, 0, "-");
            arrival_time = Var.getIgnoreBound(time, 1, "-");

            // When the flight code differs from the previous segment's, the first two characters
            // of the code are looked up under airline code plus "_"; a match switches the logo and
            // name for this segment and the ones after it. Codes of two or fewer characters give
            // an empty prefix.
            if(i>0 && !previous_flight_code.equals(flight_code)){ // if multiple airline, swap logo and name
                String flight_code_sub = flight_code.length()>2? flight_code.substring(0,2):"";
                String next_flight_code = maskapaiData.getCode()+"_"+flight_code_sub;
                if(icon_map.containsKey(next_flight_code)){
                    ProdukListEntity entity = icon_map.get(next_flight_code);
                    airlineName = entity.getName();
                    logoId = entity.getDrawable_res();
                }
            }

            departure_airport_code = Var.getIgnoreBound(route, departure_code_position, "-");
            AirplaneRouteEntity departure = new AirplaneRouteEntity(1);
            departure.setTime(departure_time);
            departure.setFlight_number(flight_code);
            departure.setAirport( Var.toString(rute_map.get(departure_airport_code), departure_airport_code) );

            // Each later departure carries the arrival time of the segment before it.
            if(i > 0){
                departure.setPrevious_route_last_time( routes.get(i-1).getArrival().getTime() );
            }

            arrival_airport_code = Var.getIgnoreBound(route, arrival_code_position, "-");
            AirplaneRouteEntity arrival = new AirplaneRouteEntity(2);
            arrival.setTime(arrival_time);
            arrival.setFlight_number(flight_code);
            arrival.setAirport( Var.toString(rute_map.get(arrival_airport_code), arrival_airport_code) );

            AirplaneRoute2Entity entity = new AirplaneRoute2Entity(flight_code, airlineName);
            entity.setAirline_logo(logoId);
            entity.setDeparture(departure);
            entity.setArrival(arrival);

            routes.add(entity);
            previous_flight_code = flight_code;
        }

        // The built segments are shown in a vertical list that scrolls with the page instead of on
        // its own.
        AirplaneRoute2Adapter airplaneRoute2Adapter = new AirplaneRoute2Adapter(this);
        airplaneRoute2Adapter.updateList(routes);

        RecyclerView airport = (RecyclerView) findViewById(R.id.plane_flight_route);
        airport.setLayoutManager(new LinearLayoutManager(this));
        airport.setNestedScrollingEnabled(false);
        airport.setAdapter(airplaneRoute2Adapter);

        ((TextView) findViewById(R.id.plane_buyer_name)).setText( appSession.retrieve("prop:app:ownername") );

        // Buyer fields start from the account's stored name, phone and email, and can be changed
        // in the buyer dialog.
        plane_buyer_phone = ((TextView) findViewById(R.id.plane_buyer_phone));
        String phone = appSession.retrieve("prop:app:handphone");
        WidgetHelper.setProductIdTag(plane_buyer_phone, phone, Locales.formatCreditCard(phone, "-"));

        plane_buyer_email = ((TextView) findViewById(R.id.plane_buyer_email));
        plane_buyer_email.setText(appSession.retrieve("prop:app:email"));
        findViewById(R.id.plane_buyer_edit).setOnClickListener(this);
        findViewById(R.id.plane_buyer_insert).setOnClickListener(this);

        // Non-numeric or missing counts become 0, which produces no slots of that type.
        pax_adult = Var.toInt(scheduleMessage.getValueFromAdditional_data(16), 0);
        pax_child = Var.toInt(scheduleMessage.getValueFromAdditional_data(17), 0);
        pax_infant = Var.toInt(scheduleMessage.getValueFromAdditional_data(18), 0);

        ArrayList<PassengerEntity> passengerEntities = new ArrayList<>();

        // Only adult slots start with a bundle, holding the airline flags; child and infant slots
        // have none until their dialog returns. The second constructor argument is the index
        // within the type, which the dialogs send back as "tab:position".
        for(int i=0; i<pax_adult; i++){
            Bundle bundle = new Bundle();
            bundle.putBooleanArray("pass:conf", config_item);
            PassengerEntity entity = new PassengerEntity("ADT", i);
            entity.setBundle(bundle);
            passengerEntities.add(entity);
        }
        for(int i=0; i<pax_child; i++){
            PassengerEntity entity = new PassengerEntity("CHD", i);
            passengerEntities.add(entity);
        }
        for(int i=0; i<pax_infant; i++){
            PassengerEntity entity = new PassengerEntity("INF", i);
            passengerEntities.add(entity);
        }

        passengerAdapter = new PassengerAdapter(this);
        passengerAdapter.updateList(passengerEntities);

        RecyclerView passen = ((RecyclerView) findViewById(R.id.plane_passenger_recycler));
        passen.setLayoutManager(new LinearLayoutManager(this));
        passen.setNestedScrollingEnabled(false);
        passen.setAdapter(passengerAdapter);

        // The book button is wired last, after the passenger adapter it reads from exists.
        findViewById(R.id.btn_book).setOnClickListener(this);
    }

    /**
     * Posts the booking message with credentials, encryption, a progress display and a read
     * timeout of 300, then handles the reply in afterProcess.
     */
    private void doBook(final Button btn, final PesawatMessage msg){
        MessageComposer composer = new MessageComposer(1, "");
        composer.setRequest_method("POST");
        composer.setData_type(1);
        composer.setIs_credential(true);
        composer.setIs_encrypted(true);
        composer.setIs_show_progress(true);
        composer.setRead_timeout(300);
        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {
                // The button shows a loading state while the request runs and is reset when the
                // reply arrives.
                Buttonizer.loading(btn);
            }

            @Override
            public void backgroundProcess(long size, long total, boolean isLoading) {

            }

            @Override
            public void afterProcess(BaseMessage message) {
                PesawatMessage messageResult = new PesawatMessage(message);
                Buttonizer.reset(btn);

                if( messageResult.isOK() ){
                    // Compares the price kept from the price check with the one in the reply and
                    // shows a notice when they differ, without stopping the booking.
                    if(!msg.getValueFromAdditional_data(67).equals(messageResult.getValueFromAdditional_data(67))){
                        Affinity.info(PesawatFormActivity.this, true, "Terjadi perubahan harga tiket, mohon periksa ulang detail total bayar sebelum Anda melakukan pembayaran. Terima kasih.");
                    }
                    if(messageResult.isBalanceNeedUpdate()){
                        updateBalance(String.valueOf(messageResult.getBalance()));
                    }
                    updateNewMailCount(messageResult.getInbox());

                    // The booking bundle takes the airline code, field 0 of the reply and its
                    // "reff_id" include, and is handed to Affinity.purge together with
                    // BookingDetailActivity.
                    Bundle bundle = TicketDataHolder.composeBookingBundle(PesawatFormActivity.this.maskapaiData.getCode(),
                            messageResult.getValueFromAdditional_data(0),
                            messageResult.getValueFromIncludes("reff_id"), false, true);

                    Affinity.purge(PesawatFormActivity.this, BookingDetailActivity.class, bundle);

                } else {
                    // A failed reply only shows its description, leaving the form as it was so it
                    // can be sent again.
                    Affinity.info(PesawatFormActivity.this, false, messageResult.getMessageDescription());
                }
            }
        });

        MessageSender sender = new MessageSender(this, composer);
        sender.setRequestMessage(msg);
        sender.execute();
    }

    /**
     * Marks one slot as checked and redraws it so it shows an error; positions outside the organic
     * items are ignored.
     */
    private void showError(int position){
        if(position >= 0 && position < passengerAdapter.getOrganicItemCount()){
            PassengerEntity entity = passengerAdapter.getItem(position);
            if(entity != null){
                entity.setBundle_checked(true);
                passengerAdapter.notifyItemChanged(position);
            }
        }
    }
}

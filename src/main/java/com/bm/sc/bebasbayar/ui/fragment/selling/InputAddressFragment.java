/*
 * Collects a delivery address in a dialog: the recipient name and street text, then a province,
 * city, district, subdistrict and postcode cascade, and hands the filled AddressEntity to the
 * closing listener. Provinces and cities are parsed from cached session strings, while districts
 * and subdistricts are fetched from the location API, and each fetch fills its option map and the
 * shared postcode map list_kodepos. Each pick made in OptionListFragment returns through
 * onOptionChoosen by request code. Each pick above postcode clears the levels below it and narrows
 * used_kodepos, the set the postcode picker offers. setAddress must be called before the view is
 * created for an existing address to be shown; otherwise the merchant's saved details prefill the
 * form.
 */
package com.bm.sc.bebasbayar.ui.fragment.selling;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.adapter.entity.AddressEntity;
import com.bm.sc.bebasbayar.adapter.entity.ProdukListEntity;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.helper.WidgetHelper;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.fragment.BaseDialogFragment;
import com.bm.sc.bebasbayar.ui.fragment.dialog.OptionListFragment;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InputAddressFragment extends BaseDialogFragment  implements OptionListFragment.OnOptionChoosenListener {
    /**
     * Request codes passed to each option dialog and echoed back to onOptionChoosen, so they only
     * need to differ from one another.
     */
    private static final int PROVINCE_OPTION_REQUEST_CODE   = 43434;
    private static final int CITY_OPTION_REQUEST_CODE       = 56565;
    private static final int DISTRICT_OPTION_REQUEST_CODE   = 56566;
    private static final int SUBDISTRICT_OPTION_REQUEST_CODE = 56567;
    private static final int KODEPOS_OPTION_REQUEST_CODE = 56568;

    private boolean is_new = false;
    /**
     * The address being edited, or a fresh one built in onViewCreated; it is updated on every pick
     * and is the object delivered to the closing listener.
     */
    private AddressEntity address;
    private EditText input_name;
    private EditText input_address;
    private EditText input_propinsi;
    private EditText input_kota;
    private EditText input_district;
    private EditText input_subdistrict;
    private EditText input_kodepos;
    private ImageView subdistrict_del;

    /**
     * Option maps from code to display name, used as picker entries; a null or empty district or
     * subdistrict map makes the next tap refetch from the API.
     */
    private HashMap<String,String> list_province;
    private HashMap<String,String> list_city;
    private HashMap<String,String> list_district;
    private HashMap<String,String> list_subdistrict;
    /**
     * Postcodes keyed by both district id and subdistrict id: a district id maps to a ":"-joined
     * string of all its postcodes, and a subdistrict id maps to its single postcode.
     */
    private HashMap<String,String> list_kodepos;
    /**
     * Entries the postcode picker shows; the values are always postcodes, either key=value per
     * district postcode or subdistrict id=postcode.
     */
    private HashMap<String,String> used_kodepos;

    private DataSession dataSession;
    /**
     * Latest district (ms1) and subdistrict (ms2) requests, kept so that starting a new one
     * cancels the one before it.
     */
    private MessageSender ms1,ms2;

    public void setAddress(AddressEntity address) {
        this.address = address;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_belanja_address;
    }

    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataSession = new DataSession(getActivity());

        list_kodepos = new HashMap<String,String>();
        used_kodepos = new HashMap<String,String>();
        // Only provinces are loaded up front; cities depend on the chosen province and are parsed
        // later.
        list_province = MessageParser.getProvinces(dataSession.retrieve("prop:temp:province"));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        input_name = view.findViewById(R.id.input_name);
        input_address = view.findViewById(R.id.input_address);
        input_propinsi = view.findViewById(R.id.input_propinsi);
        input_kota = view.findViewById(R.id.input_kota);
        input_district = view.findViewById(R.id.input_district);
        input_subdistrict = view.findViewById(R.id.input_subdistrict);
        input_kodepos = view.findViewById(R.id.input_kodepos);
        subdistrict_del = view.findViewById(R.id.subdistrict_del);

        // Tags must be set on the city and district fields before the requests start, because
        // initDistrict and initSubdistrict read their ids from those tags.
        if (address != null) {
            input_name.setText(address.getName());
            input_address.setText(address.getAddress());
            WidgetHelper.setProductIdTag(input_propinsi, Var.toString(address.getProv_id(),""),address.getProvince());
            WidgetHelper.setProductIdTag(input_kota, Var.toString(address.getCity_id(),""),address.getCity());

            list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"),Var.toString(address.getProv_id(),""));
            WidgetHelper.setProductIdTag(input_district, Var.toString(address.getDistrict_id(),""),address.getDistrict());
            // The district and subdistrict requests run at the same time, and the two callbacks
            // can finish in either order.
            initDistrict(true, new BBCallback() {
                @Override
                public void do_callback(int _code, Object response) {
                    // If the subdistrict reply already stored this address's subdistrict postcode,
                    // keep that narrower choice instead of widening to all the district's
                    // postcodes.
                    if ((address.getSubdistrict() != null) && (!address.getSubdistrict().isEmpty())
                            && list_kodepos.containsKey(String.valueOf(address.getSubdistrict_id())))
                        return;
                    String dist_id = String.valueOf(address.getDistrict_id());
                    String postcode = list_kodepos.get(dist_id);
                    // For example, ":40111:40112" splits into "", "40111" and "40112"; the leading
                    // empty piece is skipped, leaving two options.
                    String[] split_str = postcode.split(":");
                    used_kodepos = new HashMap<String,String>();
                    for (String item : split_str) {
                        if (!item.equals("")) {
                            used_kodepos.put(item,item);
                        }
                    }
                }
            });
            WidgetHelper.setProductIdTag(input_subdistrict, Var.toString(address.getSubdistrict(),""),address.getSubdistrict());
            initSubdistrict(true, new BBCallback() {
                @Override
                public void do_callback(int _code, Object response) {
                    // Once subdistricts are loaded, a saved subdistrict narrows the postcode
                    // choice to its own single postcode.
                    if ((address.getSubdistrict() != null) && (!address.getSubdistrict().isEmpty())) {
                        String subdist_id = String.valueOf(address.getSubdistrict_id());
                        used_kodepos.clear();
                        used_kodepos.put(subdist_id,list_kodepos.get(subdist_id));
                    }
                }
            });
            WidgetHelper.setProductIdTag(input_kodepos, address.getPoscode(), address.getPoscode());
        }
        else {
            AppSession session = new AppSession(getActivity());

            // New address: prefill from the merchant profile stored in the app session; the city
            // list is parsed only when a city code exists, using the province id set just before.
            address = new AddressEntity();
            address.setName(session.retrieve("prop:app:merchantname"));
            input_name.setText(address.getName());
            address.setAddress(session.retrieve("prop:app:merchantaddress"));
            input_address.setText(address.getAddress());
            String prov_code = session.retrieve("prop:app:merchantprovince");
            if (!prov_code.isEmpty()) {
                address.setProv_id(Integer.parseInt(prov_code));
                address.setProvince(list_province.get(prov_code));
                WidgetHelper.setProductIdTag(input_propinsi, Var.toString(address.getProv_id(),""),address.getProvince());
            }
            String city_code = session.retrieve("prop:app:merchantcity");
            if (!city_code.isEmpty()) {
                list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"),Var.toString(address.getProv_id(),""));
                address.setCity_id(Integer.parseInt(city_code));
                address.setCity(list_city.get(city_code));
                WidgetHelper.setProductIdTag(input_kota, Var.toString(address.getCity_id(),""),address.getCity());
            }
        }

        // The fragment is its own click listener; clicks on views not handled here fall through to
        // the base class in onClick.
        input_propinsi.setOnClickListener(this);
        input_kota.setOnClickListener(this);
        input_district.setOnClickListener(this);
        input_subdistrict.setOnClickListener(this);
        input_kodepos.setOnClickListener(this);
        subdistrict_del.setOnClickListener(this);

        view.findViewById(R.id.btn_process_payment).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.input_propinsi) {
            showOptions(PROVINCE_OPTION_REQUEST_CODE,"Pilih Propinsi",list_province.entrySet());
        }
        else if (v.getId() == R.id.input_kota) {
            // Cities come from the province pick, so an empty or null list means no province has
            // been chosen yet.
            if ((list_city == null) || (list_city!= null && list_city.isEmpty()))
                Affinity.info(getActivity(),false,"Mohon pilih propinsi terlebih dahulu");
            else
                showOptions(CITY_OPTION_REQUEST_CODE,"Pilih Kota",list_city.entrySet());
        }
        else if (v.getId() == R.id.input_district) {
            // With no district list yet (none loaded, or cleared by a city or province change),
            // fetch first and open the picker from the callback once the list is filled.
            if ((list_district == null) || (list_district!= null && list_district.isEmpty()))
                initDistrict(true, new BBCallback() {
                    @Override
                    public void do_callback(int _code, Object response) {
                        showOptions(DISTRICT_OPTION_REQUEST_CODE,"Pilih Kecamatan",list_district.entrySet());
                    }
                });
            else
                showOptions(DISTRICT_OPTION_REQUEST_CODE,"Pilih Kecamatan",list_district.entrySet());
        }
        else if (v.getId() == R.id.input_subdistrict) {
            if ((list_subdistrict == null) || (list_subdistrict!= null && list_subdistrict.isEmpty()))
                initSubdistrict(true, new BBCallback() {
                    @Override
                    public void do_callback(int _code, Object response) {
                        showOptions(SUBDISTRICT_OPTION_REQUEST_CODE,"Pilih Kelurahan",list_subdistrict.entrySet());
                    }
                });
            else
                showOptions(SUBDISTRICT_OPTION_REQUEST_CODE,"Pilih Kelurahan",list_subdistrict.entrySet());
        }
        else if (v.getId() == R.id.input_kodepos) {
            // Postcode options exist only after a district or subdistrict has been picked, or
            // loaded for a saved address.
            if ((used_kodepos == null) || (used_kodepos != null && used_kodepos.isEmpty()))
                Affinity.info(getActivity(),false,"Mohon pilih kecamatan terlebih dahulu");
            else
                showOptions(KODEPOS_OPTION_REQUEST_CODE,"Pilih Kodepos",used_kodepos.entrySet());
        }
        else if (v.getId() == R.id.btn_process_payment) {
            // Checks run top to bottom and only the first missing field is reported; subdistrict
            // is optional and not checked.
            if (input_name.getText().toString().isEmpty())
                Affinity.info(getActivity(),false,"Mohon isikan nama penerima terlebih dahulu");
            else if (input_address.getText().toString().isEmpty())
                Affinity.info(getActivity(),false,"Mohon isikan alamat lengkap terlebih dahulu");
            else if (input_propinsi.getText().toString().isEmpty())
                Affinity.info(getActivity(),false,"Mohon pilih propinsi terlebih dahulu");
            else if (input_kota.getText().toString().isEmpty())
                Affinity.info(getActivity(),false,"Mohon pilih kota terlebih dahulu");
            else if (input_district.getText().toString().isEmpty())
                Affinity.info(getActivity(),false,"Mohon pilih kecamatan terlebih dahulu");
            else if (input_kodepos.getText().toString().isEmpty())
                Affinity.info(getActivity(),false,"Mohon pilih kodepos terlebih dahulu");
            else {
                address.setName(input_name.getText().toString());
                address.setAddress(input_address.getText().toString());
                address.setPoscode(input_kodepos.getText().toString());
                // The listener receives the same address object that the picks have been updating,
                // with name, street and postcode copied from the fields here.
                if (onDialogClosingListener != null) {
                    onDialogClosingListener.onDialogClosing(InputAddressFragment.this,address);
                }
                dismiss();
            }
        }
        else if (v.getId() == R.id.subdistrict_del) {
            // Clearing the subdistrict widens the postcode choice back to every postcode of the
            // selected district, rebuilt from its ":"-joined entry in list_kodepos.
            address.setSubdistrict("");
            address.setSubdistrict_id(0);
            WidgetHelper.removeProductIdTag(input_subdistrict);
            subdistrict_del.setVisibility(View.GONE);

            String dist_id = WidgetHelper.getProductIdTag(input_district);
            String postcode = list_kodepos.get(dist_id);
            String[] split_str = postcode.split(":");
            used_kodepos = new HashMap<String, String>();
            for (String item : split_str) {
                if (!item.equals("")) {
                    used_kodepos.put(item,item);
                }
            }
        }
        else {
            super.onClick(v);
        }
    }

    @Override
    public void onOptionChoosen(OptionListFragment fragment, int code, ProdukListEntity item) {
        if (code == CITY_OPTION_REQUEST_CODE) {
            // A different city invalidates cached districts and subdistricts so the next tap
            // refetches; picking the same city again keeps them.
            if (!WidgetHelper.getProductIdTag(input_kota).equals(item.getCode())) {
                list_district = null;
                list_subdistrict = null;
            }

            // Every lower level is reset because it no longer matches the new city.
            WidgetHelper.setProductIdTag(input_kota,item.getCode(),item.getName());
            WidgetHelper.removeProductIdTag(input_district);
            subdistrict_del.setVisibility(View.GONE);
            WidgetHelper.removeProductIdTag(input_subdistrict);
            WidgetHelper.removeProductIdTag(input_kodepos);
            used_kodepos.clear();

            address.setCity_id(Var.toInt(item.getCode(),0));
            address.setCity(item.getName());
        }
        else if (code == PROVINCE_OPTION_REQUEST_CODE) {
            if (!WidgetHelper.getProductIdTag(input_propinsi).equals(item.getCode())) {
                list_district = null;
                list_subdistrict = null;
            }

            WidgetHelper.setProductIdTag(input_propinsi,item.getCode(),item.getName());
            WidgetHelper.removeProductIdTag(input_kota);
            WidgetHelper.removeProductIdTag(input_district);
            subdistrict_del.setVisibility(View.GONE);
            WidgetHelper.removeProductIdTag(input_subdistrict);
            WidgetHelper.removeProductIdTag(input_kodepos);
            used_kodepos.clear();

            address.setProv_id(Var.toInt(item.getCode(),0));
            address.setProvince(item.getName());

            // The new province's cities are parsed right away so the city picker can open without
            // another fetch.
            list_city = MessageParser.getCities(dataSession.retrieve("prop:temp:city"),item.getCode());
        }
        else if (code == DISTRICT_OPTION_REQUEST_CODE) {
            // Only a different district drops cached subdistricts; the district's postcodes are
            // reloaded into used_kodepos in either case.
            if (!WidgetHelper.getProductIdTag(input_district).equals(item.getCode()))
                list_subdistrict = null;

            WidgetHelper.setProductIdTag(input_district,item.getCode(),item.getName());
            subdistrict_del.setVisibility(View.GONE);
            WidgetHelper.removeProductIdTag(input_subdistrict);
            WidgetHelper.removeProductIdTag(input_kodepos);

            address.setDistrict_id(Var.toInt(item.getCode(),0));
            address.setDistrict(item.getName());

            // Example: list_kodepos "101" -> ":40111:40112" gives used_kodepos {40111=40111,
            // 40112=40112}.
            String postcode = list_kodepos.get(item.getCode());
            String[] split_str = postcode.split(":");
            used_kodepos.clear();
            for (String sitem : split_str) {
                if (!sitem.equals("")) {
                    used_kodepos.put(sitem,sitem);
                }
            }
        }
        else if (code == SUBDISTRICT_OPTION_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(input_subdistrict,item.getCode(),item.getName());
            subdistrict_del.setVisibility(View.VISIBLE);
            WidgetHelper.removeProductIdTag(input_kodepos);

            address.setSubdistrict_id(Var.toInt(item.getCode(),0));
            address.setSubdistrict(item.getName());

            // A subdistrict has one postcode, so the picker then offers a single entry keyed by
            // the subdistrict id.
            used_kodepos.clear();
            used_kodepos.put(item.getCode(),list_kodepos.get(item.getCode()));
        }
        else if (code == KODEPOS_OPTION_REQUEST_CODE) {
            WidgetHelper.setProductIdTag(input_kodepos,item.getCode(),item.getName());
            // The name is stored rather than the code because the name is the postcode in both
            // used_kodepos layouts, while the code may be a subdistrict id.
            address.setPoscode(item.getName());
        }
    }

    /**
     * Each map entry becomes an option with the key as code and the value as name; HashMap
     * iteration sets the order, so options are not sorted.
     */
    private void showOptions(int code, String label, Set<Map.Entry<String,String>> list) {
        ArrayList<ProdukListEntity> _array_items = new ArrayList<ProdukListEntity>();
        for (Map.Entry<String,String> item : list) {
            _array_items.add(new ProdukListEntity(item.getKey(),item.getValue()));
        }

        OptionListFragment _option_dialog = new OptionListFragment();
        Bundle args = _option_dialog.setupDefaultBundle(code,label, _array_items,true);
        _option_dialog.setArguments(args);
        _option_dialog.show(getChildFragmentManager(),"prov_city_option");
    }

    /**
     * Returns null; this fragment takes its input through setAddress rather than through a bundle.
     */
    @Override
    public Bundle setupDefaultBundle(Object... params) {
        return null;
    }

    private void initDistrict(boolean show_progress, final BBCallback callback) {
        // The district map is replaced before the request, so it stays empty until the reply
        // arrives and any tap before then triggers another fetch.
        list_district = new HashMap<String,String>();

        APIMessageWrapper w = new APIMessageWrapper();
        w.setItem("cityId",WidgetHelper.getProductIdTag(input_kota));

        // The request is sent unencrypted and without credentials, may be served from cache, and
        // uses the city id taken from the city field's tag.
        MessageComposer composer = new MessageComposer(2,"location/districts");
        composer.setIs_credential(false);
        composer.setIs_encrypted(false);
        composer.setIs_cacheable(true);
        composer.setIs_show_progress(show_progress);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage message) {
                APIMessageWrapper w = new APIMessageWrapper(message);
                if (w.isOK()) {
                    ArrayList<HashMap<String,Object>> items = w.getData();
                    for (HashMap<String,Object> item : items) {
                        // Rows sharing a district name add only one option, but each row's
                        // postcode is still appended to that district's entry. For example, rows
                        // (101, 40111) and (101, 40112) leave list_kodepos "101" ->
                        // ":40111:40112".
                        if (!Var.toString(item.get("districtId"),"").isEmpty()) {
                            String pos_code = Var.toString(item.get("postCode"),"");
                            String id = Var.toString(item.get("districtId"),"");
                            String name = Var.toString(item.get("districtName"),"");
                            if (!list_district.containsValue(name))
                                list_district.put(id,name);
                            // postcodes of a district are kept as one ":"-separated string
                            if (!Var.toString(list_kodepos.get(id),"").contains(pos_code))
                                list_kodepos.put(id,Var.toString(list_kodepos.get(id),"")+":"+pos_code);
                        }
                    }
                    // The callback runs only on success, so callers that open a picker or build
                    // postcode options from it never see a failed load.
                    if (callback != null)
                        callback.do_callback(0,null);
                }
                else {
                    // On failure a warning is shown except for that one response code, and the
                    // callback is not called.
                    if (!w.getResponse_code().equals("XYZ"))
                    Affinity.info(getActivity(),-1,
                            getString(R.string.title_warning),
                            "Gagal mengambil data kecamatan, mohon ulangi pilih kota",null);
                }
            }

            @Override
            public void backgroundProcess(long _p_size, long _p_position, boolean _is_ended) {

            }
        });

        // Cancels any earlier district request still held in ms1 before the new one is sent.
        if (ms1 != null) {
            ms1.cancel();
        }
        ms1 = new MessageSender(getActivity(),composer);
        ms1.setRequestMessage(w);
        ms1.execute();
    }

    private void initSubdistrict(boolean show_progress, final BBCallback callback) {
        APIMessageWrapper w = new APIMessageWrapper();
        w.setItem("districtId",WidgetHelper.getProductIdTag(input_district));

        MessageComposer composer = new MessageComposer(2,"location/subdistricts");
        composer.setIs_credential(false);
        composer.setIs_encrypted(false);
        composer.setIs_cacheable(true);
        composer.setIs_show_progress(show_progress);

        composer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage message) {
                APIMessageWrapper w = new APIMessageWrapper(message);
                if (w.isOK()) {
                    // Unlike districts, the subdistrict map is replaced only on success, and rows
                    // without a postcode are left out of both maps.
                    list_subdistrict = new HashMap<String, String>();
                    ArrayList<HashMap<String,Object>> items = w.getData();
                    for (HashMap<String,Object> item : items) {
                        if (!Var.toString(item.get("postCode"),"").isEmpty()) {
                            String pos_code = Var.toString(item.get("postCode"), "");
                            String id = Var.toString(item.get("subdistrictId"), "");
                            String name = Var.toString(item.get("subdistrictName"), "");
                            list_subdistrict.put(id, name);
                            // Subdistrict ids go into the same list_kodepos map as district ids,
                            // each with its single postcode.
                            list_kodepos.put(id, pos_code);
                        }
                    }
                    if (callback != null)
                        callback.do_callback(0,null);
                }
                else {
                    if (!w.getResponse_code().equals("XYZ"))
                    Affinity.info(getActivity(),-1,
                            getString(R.string.title_warning),
                            "Gagal mengambil data kelurahan, mohon ulangi pilih kecamatan",
                            new BBCallback<Boolean>() {
                                @Override
                                public void do_callback(int _code, Boolean response) {
                                    // After the warning, the callback taps the district field
                                    // again so the user can pick a district once more and retry.
                                    input_district.performClick();
                                }
                            });
                }
            }

            @Override
            public void backgroundProcess(long _p_size, long _p_position, boolean _is_ended) {

            }
        });

        // Cancels any earlier subdistrict request still held in ms2 before the new one is sent.
        if (ms2 != null) {
            ms2.cancel();
        }
        ms2 = new MessageSender(getActivity(),composer);
        ms2.setRequestMessage(w);
        ms2.execute();
    }
}

/*
 * Collects a testimony typed by the signed-in merchant and sends it in two chained requests. A
 * click on the submit button first asks for the merchant's account detail. Its callback saves a
 * few profile values into appSession and then calls sendTestimoni. That method turns the province
 * and city codes into names using lists cached in DataSession and posts the testimony. The
 * testimony text is captured once at click time and passed down the chain, so later edits to the
 * field do not change what is sent.
 */
package com.bm.sc.bebasbayar.ui.activity.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.MessageParser;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.TestimoniMessage;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.setting.session.DataSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.util.common.Var;

import java.util.Map;

public class TestimoniActivity extends BaseActivity {

    /**
     * Input field for the testimony; it is read on submit and cleared only after the second
     * request succeeds.
     */
    private EditText ft_testimony;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_testimony;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ft_testimony = (EditText) findViewById(R.id.ft_testimony);

        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_submit) {
            final String testimony = ft_testimony.getText().toString();

            // An empty field shows the required-field error and sends nothing; text made only of
            // spaces is not empty, so it passes this check.
            if (testimony.isEmpty()) {
                Affinity.info(this, false, getString(R.string.error_required_field, "Testimoni"));
                return;
            }

            String appmerchantid = appSession.retrieve("prop:app:merchantid");
            String appmerchantpin = appSession.retrieve("prop:app:merchantpin");

            // A final copy of the merchant id is kept so the anonymous callback below can pass it
            // to sendTestimoni.
            final String merchantid = appmerchantid;
            DetailMessage mProfile = new DetailMessage(appmerchantid,
                    appmerchantpin);
            mProfile.setProductCode("GDETAILACC");

            // This first request is encrypted and cacheable, unlike the testimony request built in
            // sendTestimoni.
            MessageComposer mComposer = new MessageComposer(1, "");
            mComposer.setRequest_method("POST");
            mComposer.setData_type(1);
            mComposer.setIs_credential(true);
            mComposer.setIs_show_progress(true);
            mComposer.setIs_encrypted(true);
            mComposer.setIs_cacheable(true);
            mComposer.setMessageProcess(new MessageProcess() {
                @Override
                public void preProcess() {
                }

                @Override
                public void afterProcess(BaseMessage mResponse) {
                    DetailMessage hrspProfile = new DetailMessage(mResponse);
                    // Only an OK detail response leads to sending the testimony; otherwise the
                    // server's message is shown and the typed text stays in the field.
                    if(hrspProfile.isOK()) {
                        // Profile values at indexes 0, 7, 16 and 35 are saved under the session
                        // keys shown before sending, so other screens reading these keys see the
                        // refreshed values.
                        appSession.store("prop:app:ownername", hrspProfile.getValueFromAdditional_data(0));
                        appSession.store("prop:app:merchantname", hrspProfile.getValueFromAdditional_data(7));
                        appSession.store("prop:app:level", hrspProfile.getValueFromAdditional_data(16));
                        appSession.store("prop:app:gender", hrspProfile.getValueFromAdditional_data(35));

                        // Index 4 is passed as the province code and index 3 as the city code, and
                        // index 0 (the value also saved as the owner name) becomes the merchant
                        // name.
                        sendTestimoni(
                                hrspProfile.getValueFromAdditional_data(4),
                                hrspProfile.getValueFromAdditional_data(3),
                                testimony,
                                merchantid,
                                hrspProfile.getValueFromAdditional_data(0)
                        );
                    }
                    else
                        Affinity.info(TestimoniActivity.this, false, hrspProfile.getMessageDescription());
                }

                @Override
                public void backgroundProcess(long exist, long total, boolean action) {
                }
            });

            MessageSender mSender = new MessageSender(this, mComposer);
            mSender.setRequestMessage(mProfile);
            mSender.execute();
        }
        else
            super.onClick(v);
    }


    /**
     * Runs from the detail callback, after the profile response has arrived.
     */
    private void sendTestimoni(String province, String city, String testimoni,
                               String merchantid,
                               String merchantname) {
        DataSession rSession = new DataSession(this);
        Map<String,String> provinces = MessageParser.getProvinces(rSession.retrieve("prop:temp:province"));
        // The province code is passed along with the cached city data, and both maps are then
        // looked up by code.
        Map<String,String> cities = MessageParser.getCities(rSession.retrieve("prop:temp:city"), province);

        TestimoniMessage mTesti = new TestimoniMessage(merchantid);
        mTesti.setContent(testimoni);
        // A province or city code missing from its map yields null, so "-" is passed as the
        // fallback for the display name.
        mTesti.setMerchantInfo(merchantname,
                Var.toString(provinces.get(province), "-"),
                Var.toString(cities.get(city), "-"));
        // Type 2 with the message's own path, unencrypted, while the detail request used type 1
        // with an empty path.
        MessageComposer mComposer = new MessageComposer(2, mTesti.getPath());
        mComposer.setData_type(1);
        mComposer.setRequest_method("POST");
        mComposer.setIs_encrypted(false);
        mComposer.setIs_credential(true);
        mComposer.setIs_show_progress(true);

        mComposer.setMessageProcess(new MessageProcess() {
            @Override
            public void preProcess() {

            }

            @Override
            public void afterProcess(BaseMessage mResponse) {
                TestimoniMessage hSupport = new TestimoniMessage(mResponse);
                if(hSupport.isOK()) {
                    Affinity.info(TestimoniActivity.this, true, "Testimoni Anda telah terkirim, terima kasih");
                    // The field is cleared only on success, so a failed send keeps the text for
                    // another try.
                    ft_testimony.setText("");
                }
                else {
                    Affinity.info(TestimoniActivity.this, false, hSupport.getMessageDescription());
                }
            }

            @Override
            public void backgroundProcess(long exist, long total, boolean action) {

            }
        });

        MessageSender mSender = new MessageSender(this, mComposer);
        mSender.setRequestMessage(mTesti);
        mSender.execute();
    }
}

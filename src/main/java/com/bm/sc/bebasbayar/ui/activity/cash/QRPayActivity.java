/*
 * Confirms and sends a payment read from a QR code. onCreate parses the JSON in the intent extra
 * "body" into fields, and initUI builds one of two flows from its "action": CHECK is a balance
 * transfer where the user types the amount, and CHECK_BUY is a purchase with a fixed nominal.
 * Pressing pay publishes a request over RabbitMQ and waits for one reply, which leads to
 * showSuccess or failQr. The response field is set only when that reply arrives, and both the
 * print button and showSuccess read it, so they depend on a successful reply.
 */
package com.bm.sc.bebasbayar.ui.activity.cash;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.helper.BBRabbitMQ;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.message.QRMessage;
import com.bm.sc.bebasbayar.message.qr.SCTIMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.BaseActivity;
import com.bm.sc.bebasbayar.ui.widget.MessageSendingDialog;
import com.bm.sc.util.android.Compat;
import com.bm.sc.util.android.Device;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.bm.sc.util.format.Mapper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

public class QRPayActivity extends BaseActivity
{

    /**
     * Parsed reply from the server, set in onReceiveMsg. It stays null until a reply arrives, and
     * the print branch and showSuccess both read its "data" map.
     */
    private QRMessage response;
    /**
     * The "data" map of the scanned QR message. showSuccess falls back to its "nominal" when the
     * reply has neither balance nor nominal.
     */
    private SCTIMessage detail;
    private String action_pay;
    /**
     * For CHECK, id_tujuan holds "search_id"; for CHECK_BUY it holds "id_transaksi". An empty
     * buyer_info selects the plain purchase layout and the "scti" invoice type, and keterangan
     * defaults to "-".
     */
    private String id_tujuan,name_tujuan,img_tujuan,keterangan,buyer_info,action;
    /**
     * Fixed amount from the QR "nominal", 0.0 when absent. onClick sends it for every flow except
     * CHECK, which uses the typed amount instead.
     */
    private double total_pay;
    /**
     * Set by onConnectionCreated. It is closed when the user cancels the progress dialog or after
     * a reply arrives.
     */
    private Connection connection;
    /**
     * Set only once the request has been published. So cancelling the dialog before that point
     * closes the connection without showing any message.
     */
    private String popup_msg;

    private Button btn_pay,btn_print;
    private TextView success_title,success_msg,success_poin_msg;

    private ImageView merchant_img;
    private TextView merchant_tujuan_label,merchant_tujuan,merchant_tujuan_sub;
    private LinearLayout success_poin_layout;

    /**
     * View.inflate with a root attaches the layout and returns the root, so this holds the
     * qr_details container. Lookups such as scti_input still find the inflated children.
     */
    private View qrDetails;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_qr_pay;
    }

    @Override
    protected String getWikiNameSpace() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbar().setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackground));
        // Tints the navigation icon to the primary color so it stays visible on the
        // background-colored toolbar.
        getToolbar().getNavigationIcon().setColorFilter(ContextCompat.getColor(this,R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        try{

            // A missing extras bundle or unparsable "body" throws here, and the catch below turns
            // that into the invalid-transaction dialog.
            Bundle params = getIntent().getExtras();
            QRMessage msgs = new QRMessage(Mapper.jsonToMap(params.getString("body")));

            // An unchecked cast: a "data" entry that is not a map throws ClassCastException, which
            // is handled by the same catch.
            detail = new SCTIMessage((Map<String, Object>)msgs.get("data"));
            action      = Var.toString(detail.get("action"),"");
            id_tujuan = Var.toString(detail.get("search_id"),"");
            // A purchase is identified by its transaction id rather than the searched account. For
            // example, action "CHECK_BUY" makes id_tujuan the value of "id_transaksi" even when
            // "search_id" is present.
            if( action.equals("CHECK_BUY") ){
                id_tujuan = Var.toString(detail.get("id_transaksi"),"");
            }
            name_tujuan = Var.toString(detail.get("search_name"),"");
            img_tujuan = Var.toString(detail.get("image"),"");
            buyer_info = Var.toString(detail.get("customer_info"),"");
            keterangan = Var.toString(detail.get("note"),"-");
            total_pay = Var.toDouble(detail.get("nominal"),0.0);


            // initUI runs inside the try, so a failure while binding views also ends in exit().
            initUI();

        }catch (Exception e){
            e.printStackTrace();
            // The activity is not closed at once; exit() shows a warning and finishes only from
            // the dialog callback.
            exit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Refreshes the shown balance from the session each time the screen resumes. The null
        // check skips the update when no qr_balance view is found.
        TextView bal = (TextView) findViewById(R.id.qr_balance);
        if( bal != null ){
            bal.setText(Locales.money(appSession.retrieve("prop:app:balance")));
        }

    }

    private void initUI(){

        btn_pay             = (Button) findViewById(R.id.btn_pay);
        btn_print           = (Button) findViewById(R.id.btn_print);
        success_title       = (TextView) findViewById(R.id.success_title);
        success_msg         = (TextView) findViewById(R.id.success_msg);
        merchant_tujuan_label            = (TextView) findViewById(R.id.merchant_tujuan_label);
        merchant_tujuan     = (TextView) findViewById(R.id.merchant_tujuan);
        merchant_tujuan_sub = (TextView) findViewById(R.id.merchant_tujuan_sub);

        merchant_img        = (ImageView) findViewById(R.id.merchant_img);

        success_poin_layout = (LinearLayout) findViewById(R.id.success_poin_layout);
        success_poin_msg = (TextView) findViewById(R.id.success_poin_msg);

        // Declared final because the TextWatcher below captures it to mirror the typed amount.
        final TextView qr_pay    = (TextView) findViewById(R.id.qr_pay);

        // Any action other than the two cases opens the exit dialog. The statements after the
        // switch still run, because the dialog only finishes the activity once it is dismissed.
        switch ( action ){
            case "CHECK"       :

                action_pay = "TRANSFER";

                findViewById(R.id.merchant_img).setVisibility(View.GONE);

                qr_pay.setText(Locales.money("0"));
                // Transfers get an input field for the amount, so the total starts at zero and
                // follows the text.
                qrDetails   = View.inflate(this,R.layout.component_qr_transfer_saldo,(ViewGroup) findViewById(R.id.qr_details));
                ((EditText) (qrDetails.findViewById(R.id.scti_input))).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit reformats the full text as money. Validation of the value
                        // happens only when pay is pressed.
                        qr_pay.setText(Locales.money(s.toString()));
                    }
                });

                TextView sub_tujuan = (TextView) findViewById(R.id.merchant_tujuan_sub);
                sub_tujuan.setVisibility(View.VISIBLE);
                // A transfer has no merchant logo, so the recipient id is shown under the name
                // instead.
                sub_tujuan.setText("ID: " + id_tujuan);

                break;
            case "CHECK_BUY"   :

                action_pay = "BUY";

                merchant_img.setVisibility(View.VISIBLE);
                // Loads the merchant logo with disk caching, sized to the ImageView's current
                // width and height.
                Glide.with(this)
                        .load(detail.get("image_logo"))
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(merchant_img.getWidth(), merchant_img.getHeight()))
                        .into(merchant_img);

                // The same emptiness test later picks the invoice type in the print branch.
                // Without buyer info, only the note is shown; with it, the SPI layout shows both.
                if( buyer_info.isEmpty() ){
                    qrDetails       = View.inflate(this,R.layout.component_qr_buy,(ViewGroup) findViewById(R.id.qr_details));
                    ((TextView) qrDetails.findViewById(R.id.info_buy)).setText(keterangan);
                }else{
                    qrDetails       = View.inflate(this,R.layout.component_qr_spi,(ViewGroup) findViewById(R.id.qr_details));
                    ((TextView) qrDetails.findViewById(R.id.info_spi_buyer)).setText(buyer_info);
                    ((TextView) qrDetails.findViewById(R.id.info_spi)).setText(keterangan);
                }

                // Shows the fixed purchase amount, read again from the QR data with the same 0.0
                // default as total_pay.
                qr_pay.setText(Locales.money(Var.toDouble(detail.get("nominal"),0.0)));

                break;
            default:

                exit();

                break;
        }

        ((TextView) findViewById(R.id.merchant_tujuan)).setText(name_tujuan);
        ((TextView) findViewById(R.id.qr_tujuan)).setText("Bayar " + name_tujuan);
        ((TextView) findViewById(R.id.qr_balance)).setText(Locales.money(appSession.retrieve("prop:app:balance")));

        // Both buttons route to this activity's onClick, which tells them apart by view id.
        btn_pay.setOnClickListener(this);
        btn_print.setOnClickListener(this);
    }

    @Override
    public boolean isEligibleForFavorit() {
        return false;
    }

    private void exit(){
        // Uses the callback ignoring its arguments, so any way of closing the dialog ends the
        // activity.
        Affinity.info(QRPayActivity.this, -1, getString(R.string.title_warning),"Transaksi pembayaran tidak valid", new BBCallback<Boolean>() {
            @Override
            public void do_callback(int id, Boolean confirm) {
                finish();
            }
        });
    }

    @Override
    public void onClick(final View view){
        if( view.getId() == R.id.btn_pay ){

            // With no merchant PIN stored, the PIN prompt is shown. Its callback ignores the
            // returned value and clicks the button again, so payment goes ahead only once a PIN is
            // found in the session, and otherwise the prompt repeats.
            if( appSession.retrieve("prop:app:merchantpin").isEmpty() ){
                Affinity.promptPIN(QRPayActivity.this, new BBCallback<String>() {
                    @Override
                    public void do_callback(int id, String crypto) {
                        view.performClick();
                    }
                },"");
            }else{

                String nominal;

                if( action.equals("CHECK") ){

                    nominal = (((EditText) qrDetails.findViewById(R.id.scti_input)).getText().toString());
                    // Rejects empty or non-positive input. For example, "0" gives 0.0, and text
                    // that cannot be parsed falls back to 0.0, so both show the warning and
                    // nothing is sent.
                    if( nominal.isEmpty() || Var.toDouble(nominal,0.0) <= 0 ){
                        Affinity.info(QRPayActivity.this,false,"Mohon isikan nilai nominal terlebih dahulu");
                        return;
                    }

                }else{

                    nominal = Var.toString( total_pay,"0");

                }

                // This key, merchant id plus "-" plus device UUID, is used for both header sets
                // and passed to execute.
                String concurrency = appSession.retrieve("prop:app:merchantid") + "-" + Device.getDeviceUUID(this);
                BBRabbitMQ.QRProcess rabbitmq  = new BBRabbitMQ.QRProcess();

                // Cancelling closes the connection. Any exception there, including when no
                // connection has been created yet, is swallowed by the empty catch.
                final MessageSendingDialog progress = new MessageSendingDialog(this, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            connection.close();
                        }catch (Exception e){

                        }
                        // After the request has gone out, cancelling still tells the user the
                        // payment is being processed, through failQr.
                        if( popup_msg != null && !popup_msg.isEmpty() ) {
                            failQr(popup_msg);
                        }
                    }
                });
                progress.show();

                rabbitmq.setSubscribeHeaders(BBRabbitMQ.defaultSubscribeHeader(concurrency));
                rabbitmq.setPublishHeaders(BBRabbitMQ.defaultPublishHeader(concurrency));

                QRMessage msg = new QRMessage();
                SCTIMessage scti = new SCTIMessage();

                scti.put("id_outlet", appSession.retrieve("prop:app:merchantid"));
                // The stored merchant PIN travels in the payload, which is why the empty-PIN check
                // above must run first.
                scti.put("pin", appSession.retrieve("prop:app:merchantpin"));

                String pay_action;


                // Transfers send action PAY with "search_id" on route TRANSFER. Purchases send
                // PAY_BUY with "id_transaksi" on route BUY.
                if( action.equals("CHECK") ){

                    pay_action = "PAY";

                    scti.put("search_id",id_tujuan);

                    rabbitmq.setPublishRoute("TRANSFER");

                }else{

                    pay_action = "PAY_BUY";
                    scti.put("id_transaksi",id_tujuan);
                    rabbitmq.setPublishRoute("BUY");
                }

                scti.put("action",pay_action);
                scti.put("nominal",nominal);

                // The payload is nested under "data", the same shape the incoming QR message uses.
                msg.put("data",scti);

                rabbitmq.setPublishMessage(msg.toString());

                // These callbacks may arrive off the UI thread, so every UI change below goes
                // through runOnUiThread, directly or via failQrOnUi.
                rabbitmq.setEventListener(new BBRabbitMQ.RabbitEvent() {
                    @Override
                    public void onConnectionCreated(Connection con) {
                        // Kept in a field so the cancel listener and the reply handler can close
                        // it.
                        connection = con;
                    }

                    @Override
                    public void onFailedConnect(Exception e) {
                        failQrOnUi(progress, "Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                    }

                    @Override
                    public void onSubscribed() {

                    }

                    @Override
                    public void onSubscribeFailed(Exception e) {
                        failQrOnUi(progress, "Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                    }

                    @Override
                    public void onPublished() {
                        QRPayActivity.this.popup_msg = "Pembayaran Anda sedang kami proses";
                    }

                    @Override
                    public void onPublishFailed(Exception e) {
                        failQrOnUi(progress, "Gagal tersambung ke server, mohon ulangi beberapa saat lagi.");
                    }

                    @Override
                    public void onReceiveMsg(final Bundle msg) {
                        // The reply bundle is captured, so closing the connection right after
                        // posting this runnable does not affect how the reply is handled.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if( progress.isShowing() ) {
                                    progress.dismiss();
                                }
                                String received = msg.getString("body");
                                response = new QRMessage(Mapper.jsonToMap(received));
                                // On failure, the server's "rd" text is shown, or a generic
                                // message when it is missing.
                                if( response.isSuccess() ){
                                    showSuccess();
                                }else{
                                    failQr( Var.toString(response.get("rd"), "Gagal melakukan pembayaran, mohon ulangi lagi") );
                                }
                            }
                        });
                        try {
                            // Closed after the first reply, so each payment attempt handles only
                            // one response.
                            QRPayActivity.this.connection.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });


                // Connects with the RabbitMQ URL from the config session, on the named exchange,
                // using the concurrency key.
                rabbitmq.execute(
                        configSession.retrieveMap( "prop:conf:url", "rabbitmq" )
                        ,"exchange-qrcode-services"
                        ,concurrency
                );
            }
        }else if( view.getId() == R.id.btn_print ){

            // btn_print is shown by showSuccess, which runs only after response has been set from
            // a successful reply.
            SCTIMessage detail  = new SCTIMessage((Map<String,Object>) response.get("data"));
            String id_transaksi = Var.toString(detail.get("id_transaksi"),"");
            String file_name    = "BebasBayar - Struk " + id_transaksi + ".pdf";
            // A purchase with buyer info uses the "scpibb" invoice type; everything else uses
            // "scti".
            String type = buyer_info.isEmpty() ? "scti" : "scpibb" ;

            // The invoice page URL has "https" replaced by "http". It is then URL-encoded with the
            // one-argument URLEncoder.encode and passed as the "url" parameter to the invoice
            // service with ispdf=pdf, which gives the PDF to download.
            String url          = configSession.retrieveMap( "prop:conf:url", "invoice" ).replace("https","http")
                    +   "invoice/"
                    +   type
                    +   "/"
                    +   id_transaksi
                    +   "?lite=true";


            Affinity.download_file(QRPayActivity.this,file_name
                    ,configSession.retrieveMap( "prop:conf:url", "invoice" ) + "?ispdf=pdf&url=" + URLEncoder.encode(url));

        }else{
            // Any other view goes to BaseActivity's click handling.
            super.onClick(view);
        }
    }

    /**
     * Wraps failQr for callbacks from the messaging thread. The progress dialog is dismissed first
     * so the warning is not hidden behind it.
     */
    private void failQrOnUi(final MessageSendingDialog progress, final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( progress.isShowing() ) {
                    progress.dismiss();
                }
                failQr(msg);
            }
        });
    }

    private void failQr(String msg){
        Affinity.info(this,-1,"Perhatian",msg, new BBCallback<Boolean>() {
            @Override
            public void do_callback(int code, Boolean result) {
                // A failed transfer keeps the screen open so the user can change the amount and
                // retry. Any other flow closes after the warning.
                if( !action.equals("CHECK")  ) {
                    finish();
                }
            }
        });
    }

    /**
     * Replaces the confirmation view with the receipt: it hides the recipient and pay button,
     * shows the success texts, points and print button, then updates and stores the balance.
     */
    private void showSuccess(){

        merchant_tujuan_label.setVisibility(View.GONE);
        merchant_tujuan.setVisibility(View.GONE);
        merchant_tujuan_sub.setVisibility(View.GONE);
        merchant_img.setVisibility(View.GONE);
        btn_pay.setVisibility(View.GONE);

        success_title.setVisibility(View.VISIBLE);
        success_msg.setVisibility(View.VISIBLE);
        success_title.setVisibility(View.VISIBLE);
        success_title.setVisibility(View.VISIBLE);

        success_poin_layout.setVisibility(View.VISIBLE);

        btn_print.setVisibility(View.VISIBLE);

        // This local shadows the field of the same name and holds the reply's data. The fallback
        // further down uses this.detail to reach the QR data.
        SCTIMessage detail = new SCTIMessage((Map<String, Object>) response.get("data"));
        if( action.equals("CHECK") ){

            qrDetails.setVisibility(View.GONE);
            LinearLayout.LayoutParams successlayout_params = (LinearLayout.LayoutParams) success_msg.getLayoutParams();
            // Divides a pixel dimension by density and uses the result as pixels. For example, a
            // dimension of 96 px at density 2.0 gives a 48 px bottom margin.
            int bottom_margin = (int)( getResources().getDimension(R.dimen.bb_icon_standard) / getResources().getDisplayMetrics().density );
            successlayout_params.setMargins(successlayout_params.leftMargin,successlayout_params.topMargin,successlayout_params.rightMargin,bottom_margin);
            success_msg.setLayoutParams(successlayout_params);

            // Transfer success text names the recipient. Purchase success text also includes the
            // transaction id from the reply.
            success_msg.setText(Compat.Html_fromHtml(getString(R.string.qr_success_msg_transfer,name_tujuan)));
        }else{

            success_msg.setText(Compat.Html_fromHtml(getString(R.string.qr_success_msg_buy,name_tujuan, detail.get("id_transaksi"))));
        }

        Compat.setBackground(
            findViewById(R.id.qr_balance_layout)
        ,   ResourcesCompat.getDrawable(getResources(),R.drawable.border_thin_round_bottom, null)
        );

        int colorBlack = ContextCompat.getColor(this,R.color.Black);

        TextView lbl_bal = (TextView) findViewById(R.id.qr_balance_label);
        lbl_bal.setTextColor(colorBlack);
        lbl_bal.setText("Sisa Saldo SpeedCash");

        // When the server sends no balance, subtract the paid amount from the stored balance
        double balance = Var.toDouble(detail.get("balance"),-1.0);
        if( balance < 0 ){
            // Picks the amount to subtract: first the reply's nominal, then the typed amount for
            // CHECK or the QR nominal for a purchase. For example, a stored balance of 100000 with
            // nominal 25000 gives 75000.
            double nominal = Var.toDouble(detail.get("nominal"),-1.0);
            if( nominal < 0 ){
                nominal = action.equals("CHECK")
                        ? Var.toDouble(((EditText) qrDetails.findViewById(R.id.scti_input)).getText().toString(),0.0)
                        : Var.toDouble(this.detail.get("nominal"),0.0);
            }
            balance  = Var.toDouble(appSession.retrieve("prop:app:balance"),0.0);
            balance  = (balance-nominal);
        }
        // Writing the new balance to the session lets onResume and this screen show the same
        // value.
        new AppSession(this).store("prop:app:balance",String.valueOf(balance));

        TextView bal = (TextView) findViewById(R.id.qr_balance);
        bal.setTextColor(colorBlack);
        bal.setText(Locales.money(balance));

        // A missing point value shows as 0 in the bonus message.
        int poin = Var.toInt(detail.get("point"),0);
        success_poin_msg.setText(Compat.Html_fromHtml(getString(R.string.qr_bonus_poin_info,String.valueOf(poin))));

    }
}

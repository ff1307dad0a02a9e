/*
 * Handles voucher entry and validation for payments. showDialog opens an input dialog on the UI
 * thread, and its button passes the typed code to checkVoucher. checkVoucher builds a request and
 * hands it to validateVoucher, the one place that sends voucher/check and maps the reply's rc to
 * success or failure. checkVoucher also adds a percentage discount to successful replies and can
 * reopen the dialog on failure, while checkVoucherBelanja sends shopping fields without either.
 * generateVoucher formats the price, voucher and total into a padded text block whose rows are
 * separated by asterisks.
 */
package com.bm.sc.bebasbayar.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.HashMap;

public class VoucherHelper {
  public static void showDialog(final Activity act, final String productCode, final int nominal, final VoucherCallback callback) {
    // Dialog work has to run on the main thread. Called from the main looper, this builds the
    // dialog at once; otherwise it is posted to the activity's UI thread, so it may be called from
    // background callbacks.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      showDialogVoucher(act, productCode, nominal, callback);
    } else {
      act.runOnUiThread(new Runnable() {
        @Override public void run() {
          showDialogVoucher(act, productCode, nominal, callback);
        }
      });
    }
  }

  /**
   * Sends a fixed channel plus shipping cost and courier, and passes each result to the caller
   * unchanged. Unlike checkVoucher, it computes no discount and never reopens the dialog. A null
   * callback is allowed, since each result is then dropped.
   */
  public static void checkVoucherBelanja(final Activity act, final String kode_voucher, final String productCode, final double nominal,
      final Double nominal_ekspedisi, final String ekspedisi, final VoucherCallback callback) {
    final APIMessageWrapper request = new APIMessageWrapper();
    request.setItem("kode_voucher", kode_voucher);
    request.setItem("id_outlet", new AppSession(act).retrieve("prop:app:merchantid"));
    request.setItem("via", "BBMAXIPAY");
    request.setItem("channel", "SCPIBB");
    request.setItem("nominal", nominal);
    request.setItem("nominal_ekspedisi", nominal_ekspedisi);
    request.setItem("ekspedisi", ekspedisi);
    request.setItem("id_product", productCode);

    validateVoucher(act, request, new VoucherCallback() {
      @Override public void onVoucherSucces(BaseMessage data) {
        if (callback != null) {
          callback.onVoucherSucces(data);
        }
      }

      @Override public void onVoucherCancel() {
        if (callback != null) {
          callback.onVoucherCancel();
        }
      }

      @Override public void onVoucherFailed() {
        if (callback != null) {
          callback.onVoucherFailed();
        }
      }
    });
  }

  public static void checkVoucher(final Activity act, final String kode_voucher, final String productCode, final int nominal,
      final VoucherCallback callback) {
    // Defaults reshowdialog to true, so a rejected code reopens the input dialog.
    checkVoucher(act, kode_voucher, productCode, nominal, callback, true);
  }

  public static void checkVoucher(final Activity act, final String kode_voucher, final String productCode, final int nominal,
      final VoucherCallback callback, final boolean reshowdialog) {
    final APIMessageWrapper request = new APIMessageWrapper();
    request.setItem("kode_voucher", kode_voucher);
    request.setItem("id_outlet", new AppSession(act).retrieve("prop:app:merchantid"));
    request.setItem("via", "BBMAXIPAY");
    // The product code is sent as the channel here, whereas checkVoucherBelanja sends SCPIBB as
    // the channel and the product code as id_product.
    request.setItem("channel", productCode);
    request.setItem("nominal", nominal);

    validateVoucher(act, request, new VoucherCallback() {
      @Override public void onVoucherSucces(BaseMessage data) {
        if (callback != null) {
          // calculate nominal discount
          @SuppressWarnings("unchecked")
          HashMap<String, Object> response = (HashMap<String, Object>) data.getItem("data");
          // A positive is_prosentase marks a percentage voucher. Zero or a missing value leaves
          // the reply untouched, keeping nominal_voucher as the server sent it.
          double is_prosentase = Var.toDouble(response.get("is_prosentase"), 0.0);

          if (is_prosentase > 0) {
            double max_nominal_diskon = Var.toDouble(response.get("max_nominal_diskon"), 0.0);
            // The amount is read from the response data (as PaymentActivity reads it), not from
            // the request nominal.
            double nominal_sebenarnya = Var.toDouble(response.get("nominal"), 0.0);
            // The discount is the rate times the amount, capped at max_nominal_diskon. For
            // example, rate 0.1 on 50000 gives 5000, and a cap of 3000 lowers it to 3000. A
            // missing cap reads as 0.0 and so yields a discount of 0.
            double nominal_diskon = Math.min(is_prosentase * nominal_sebenarnya, max_nominal_diskon);

            // The computed value overwrites nominal_voucher in the same map, which is put back
            // into the message before it reaches the caller.
            response.put("nominal_voucher", nominal_diskon);
            data.setItem("data", response);
          }

          callback.onVoucherSucces(data);
        }
      }

      @Override public void onVoucherCancel() {
        if (callback != null) {
          onVoucherCancel();
        }
      }

      @Override public void onVoucherFailed() {
        // Failure always reaches the caller. With reshowdialog the dialog is reopened first, so
        // the user can retry.
        if (callback != null) {
          if (reshowdialog) showDialogVoucher(act, productCode, nominal, callback);

          callback.onVoucherFailed();
        }
      }
    });
  }

  /**
   * The callback is called without a null check, so callers must pass one; both check methods pass
   * their own wrapper.
   */
  public static void validateVoucher(final Activity act, final BaseMessage request, final VoucherCallback callback) {
    MessageComposer composer = new MessageComposer(2, "voucher/check");
    // Sent unencrypted. The request body is the caller's message, set on the sender rather than
    // built by the composer.
    composer.setIs_encrypted(false);
    composer.setMessageProcess(new MessageProcess() {
      @Override public void preProcess() {

      }

      @Override public void backgroundProcess(long progress, long max, boolean indeterminate) {

      }

      @Override public void afterProcess(BaseMessage response) {
        // rc "00" means the voucher is valid
        if (response.getItem("rc") != null && response.getItem("rc").equals("00")) {
          callback.onVoucherSucces(response);
        } else {
          // Shows the server's keterangan text when present, otherwise a default message, and then
          // reports failure.
          Affinity.info(act, false, Var.toString(response.getItem("keterangan"), "Gagal verifikasi kode voucher, silahkan ulangi beberapa saat lagi."));
          callback.onVoucherFailed();
        }
      }
    });

    MessageSender sender = new MessageSender(act, composer);
    sender.setRequestMessage(request);
    sender.execute();
  }

  public static String generateVoucher(double nominal, double voucher, double total) {
    return generateVoucher("*RINCIAN VOUCHER*", nominal, voucher, total, 12);
  }
  
  public static String generateVoucher(double nominal, double voucher, double total, int width) {
    return generateVoucher("*RINCIAN VOUCHER*", nominal, voucher, total, width);
  }

  public static String generateVoucher(final String judul, double nominal, double voucher, double total) {
    return generateVoucher(judul, nominal, voucher, total, 12);
  }

  public static String generateVoucher(final String judul, double nominal, double voucher, double total, int width) {
    Log.e("VOUCHER", "nominal: " + nominal + " : voucher: " + voucher + " : total: " + total);

    // Each amount is cast to int, which drops any fraction, and a literal ,00 is appended. So
    // 1500.75 is printed as the formatted 1500 followed by ,00.
    String appenderNominal = Locales.number_format((int) nominal) + ",00";
    String appenderVoucher = Locales.number_format((int) voucher) + ",00";
    String appenderTotaler = Locales.number_format((int) total) + ",00";

    // All three amounts are padded to one more than the length of the formatted starting price.
    // Since %-Ns only pads, a longer voucher or total string is printed whole and runs past that
    // column.
    int capacity = appenderNominal.length() + 1;

    // Labels are padded to at least 12 characters, which fits the longest label, TOTAL BAYAR (11),
    // plus a space.
    if (width < 12) {
      width = 12;
    }

    // The title is followed directly by the first row, and later rows are separated by *. The
    // default title's trailing asterisk therefore also serves as the first separator.
    String printVoucher = judul;
    printVoucher += String.format("%1$-" + width + "s", "HARGA AWAL");
    printVoucher += " : Rp " + String.format("%1$-" + capacity + "s", appenderNominal);
    printVoucher += "*";
    printVoucher += String.format("%1$-" + width + "s", "VOUCHER");
    printVoucher += " : Rp " + String.format("%1$-" + capacity + "s", appenderVoucher);
    printVoucher += "*";
    printVoucher += String.format("%1$-" + width + "s", "TOTAL BAYAR");
    printVoucher += " : Rp " + String.format("%1$-" + capacity + "s", appenderTotaler);

    return printVoucher;
  }

  private static void showDialogVoucher(final Activity act, final String productCode, final int nominal, final VoucherCallback callback) {
    View content = View.inflate(act, R.layout.component_input_voucher, null);

    int screenWidth = act.getResources().getDisplayMetrics().widthPixels;
    // The dialog width is the screen width in pixels minus twice the margin, where the margin is
    // the padding dimension divided by the display density.
    int dialogMargin = (int) (act.getResources().getDimension(R.dimen.bb_xxlarge_padding) / act.getResources().getDisplayMetrics().density);
    screenWidth -= (dialogMargin * 2);

    final DialogPlus dialog = DialogPlus.newDialog(act)
        .setContentHolder(new ViewHolder(content))
        .setContentWidth(screenWidth)
        .setGravity(Gravity.CENTER)
        .setOnCancelListener(new OnCancelListener() {
          // Cancelling the dialog and pressing back both report onVoucherCancel.
          @Override public void onCancel(DialogPlus dialogPlus) {
            if (callback != null) {
              callback.onVoucherCancel();
            }
          }
        })
        .setOnBackPressListener(new OnBackPressListener() {
          @Override public void onBackPressed(DialogPlus dialogPlus) {
            if (callback != null) {
              callback.onVoucherCancel();
            }
          }
        })
        .create();

    // The dialog is shown 500 ms later on the thread running this method, while the holder view
    // and button listener below are wired at once.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        dialog.show();
      }
    }, 500);

    View holder = dialog.getHolderView();

    final EditText field_voucher = (EditText) holder.findViewById(R.id.field_voucher);

    holder.findViewById(R.id.btn_popup).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // An empty code keeps the dialog open with a prompt. Otherwise the dialog is dismissed and
        // the code checked with the default reshow, so a rejected code brings up a fresh dialog.
        if (field_voucher.getText().toString().equals("")) {
          Affinity.info(act, false, "Mohon isikan kode voucher terlebih dahulu");
        } else {
          dialog.dismiss();
          checkVoucher(act, field_voucher.getText().toString(), productCode, nominal, callback);
        }
      }
    });
  }

  /**
   * Success carries the server reply, whose nominal_voucher checkVoucher may have recomputed.
   * Cancel comes from the dialog being closed, and failure from a rejected check.
   */
  public interface VoucherCallback {
    void onVoucherSucces(final BaseMessage data);

    void onVoucherCancel();

    void onVoucherFailed();
  }
}

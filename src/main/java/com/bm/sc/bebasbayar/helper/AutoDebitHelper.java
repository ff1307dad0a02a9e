/*
 * Turns nested auto-debit category data into maps keyed by id, and sends delete, enable, disable
 * and retry requests for auto-debit schedules. Each request method builds an AutoDebitMessage from
 * the merchant id and PIN stored in the session, fills in the schedule fields and hands it to
 * doSend. doSend posts the message and, on success, reloads the activity's event list from the
 * info dialog's callback.
 */
package com.bm.sc.bebasbayar.helper;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.AutoDebitMessage;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.ui.activity.cash.AutoDebitActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class AutoDebitHelper {
  /**
   * Each top-level value must be a list of category maps, and the result follows the input
   * HashMap's iteration order, which is unsorted. Example: {"x": [{idkategori: 5, list_produk:
   * [{idproduk: "A"}]}]} becomes {"x": {"5": {idkategori: 5, list_produk: {"A": {idproduk:
   * "A"}}}}}.
   */
  public static LinkedHashMap<String, Object> parseMap(HashMap<String, Object> category) {
    LinkedHashMap<String, Object> mapOfCategory = new LinkedHashMap<>();

    for (String key : category.keySet()) {
      mapOfCategory.put(key, parseSubMap((ArrayList<HashMap<String, Object>>) category.get(key)));
    }

    return mapOfCategory;
  }

  private static LinkedHashMap<String, Object> parseSubMap(ArrayList<HashMap<String, Object>> subs) {
    LinkedHashMap<String, Object> temp = new LinkedHashMap<>();

    // Entries without idkategori are dropped. A repeated id overwrites the earlier value but keeps
    // the first entry's position in the LinkedHashMap.
    for (HashMap<String, Object> sub : subs) {
      if (sub.get("idkategori") != null) {
        // This replaces list_produk inside the input map itself, so the caller's data is changed
        // too.
        sub.put("list_produk", parseSubSubMap((ArrayList<HashMap<String, Object>>) sub.get("list_produk")));
        temp.put(sub.get("idkategori").toString(), sub);
      }
    }

    return temp;
  }

  private static LinkedHashMap<String, Object> parseSubSubMap(ArrayList<HashMap<String, Object>> subs) {
    LinkedHashMap<String, Object> temp = new LinkedHashMap<>();

    for (HashMap<String, Object> sub : subs) {
      // Products without idproduk are dropped, and for a duplicate id the last entry wins.
      if (sub.get("idproduk") != null) {
        String idproduk = sub.get("idproduk").toString();
        temp.put(idproduk, sub);
      }
    }

    return temp;
  }

  public static void deleteEvent(final AutoDebitActivity activity, int id) {
    final AppSession session = new AppSession(activity);
    final AutoDebitMessage request = new AutoDebitMessage(
      session.retrieve("prop:app:merchantid"),
      session.retrieve("prop:app:merchantpin"),
      "autodebit/delete");

    // The int id is sent as its decimal string.
    request.setScheduleId(String.valueOf(id));
    doSend(activity, request);
  }

  /**
   * Uses the same autodebit/enable path as enableEvent; only the enabled flag differs.
   */
  public static void disableEvent(final AutoDebitActivity activity, int id) {
    final AppSession session = new AppSession(activity);
    final AutoDebitMessage request = new AutoDebitMessage(
      session.retrieve("prop:app:merchantid"),
      session.retrieve("prop:app:merchantpin"),
      "autodebit/enable");

    request.setScheduleId(String.valueOf(id));
    request.setIsEnabled(false);
    doSend(activity, request);
  }

  public static void enableEvent(final AutoDebitActivity activity, int id) {
    final AppSession session = new AppSession(activity);
    final AutoDebitMessage request = new AutoDebitMessage(
      session.retrieve("prop:app:merchantid"),
      session.retrieve("prop:app:merchantpin"),
      "autodebit/enable");

    request.setScheduleId(String.valueOf(id));
    request.setIsEnabled(true);
    doSend(activity, request);
  }

  public static void retryEvent(final AutoDebitActivity activity, int scheduleId, int orderId) {
    final AppSession session = new AppSession(activity);
    final AutoDebitMessage request = new AutoDebitMessage(
      session.retrieve("prop:app:merchantid"),
      session.retrieve("prop:app:merchantpin"),
      "autodebit/retry");

    request.setScheduleId(String.valueOf(scheduleId));
    // retryEvent is the only request that also carries an order id.
    request.SetIdOrder(String.valueOf(orderId));
    doSend(activity, request);
  }

  private static void doSend(final AutoDebitActivity activity, AutoDebitMessage request) {
    MessageComposer messageComposer = new MessageComposer(2, request.getPath());
    messageComposer.setRequest_method("POST");
    messageComposer.setData_type(2);
    messageComposer.setIs_credential(true);
    messageComposer.setIs_show_progress(true);
    messageComposer.setIs_encrypted(false);

    // The pre-process and background hooks are left empty; only the reply is handled.
    messageComposer.setMessageProcess(new MessageProcess() {
      @Override
      public void preProcess() {
      }

      @Override
      public void backgroundProcess(long total, long progress, boolean done) {
      }

      @Override
      public void afterProcess(BaseMessage msg) {
        AutoDebitMessage response = new AutoDebitMessage(msg);

        // Only a successful reply refreshes the list, and the refresh runs from the dialog's
        // callback rather than right away.
        if (response.isOK()) {
          Affinity.info(activity, 1, activity.getString(R.string.title_info), response.getMessageDescription(), new BBCallback<Boolean>() {
            @Override
            public void do_callback(int what, Boolean obj) {
              activity.initEventList();
            }
          });
        } else {
          // On failure the server's description is shown and the list is not reloaded.
          Affinity.info(activity, false, response.getMessageDescription());
        }
      }
    });

    MessageSender s = new MessageSender(activity, messageComposer);
    s.setRequestMessage(request);
    s.execute();
  }
}

/*
 * Builds auto-debit requests whose route is chosen once, when the object is built, and then kept
 * in the final PATH field. The PATH_ constants list the routes defined here: products, list,
 * schedule, add, update, delete, enable and retry. The setters add date-range, schedule, enable
 * and order fields as needed.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class AutoDebitMessage extends APIMessage {

    public static final String PATH_PRODUCT = "autodebit/products";

    public static final String PATH_LIST_EVENT = "autodebit/list";

    public static final String PATH_GET_EVENT = "autodebit/schedule";

    public static final String PATH_ADD_EVENT = "autodebit/add";

    public static final String PATH_EDIT_EVENT = "autodebit/update";

    public static final String PATH_REMOVE_EVENT = "autodebit/delete";

    public static final String PATH_ENABLE_EVENT = "autodebit/enable";

    public static final String PATH_RETRY_EVENT = "autodebit/retry";

    /**
     * Final, so every constructor must assign it exactly once; getPath returns it unchanged.
     */
    public final String PATH;

    /**
     * Messages wrapped from a BaseMessage always report the products route.
     */
    public AutoDebitMessage(BaseMessage message) {
        super(message);
        PATH = PATH_PRODUCT;
    }

    /**
     * The path argument is stored as is with no check, so any string given here becomes the route.
     */
    public AutoDebitMessage(String appId, String merchantId, @AutoDebitPath String path) {
        setItem("id", appId);
        setItem("pin", merchantId);
        PATH = path;
    }

    public void setDateRange(String dateStart, String dateEnd) {
        setItem("tglawal", dateStart);
        setItem("tglakhir", dateEnd);
    }

    public void setScheduleId(String id) {
        setItem("idschedule", id);
    }

    public void setIsEnabled(boolean isEnabled) {
        // The flag is sent as text: true becomes "1" and false becomes "0".
        setItem("enable", isEnabled ? "1" : "0");
    }

    public void SetIdOrder(String idOrder) {
        setItem("idorder", idOrder);
    }

    @Override
    public String getPath() {
        return PATH;
    }

    public @interface AutoDebitPath {

    }

}

package com.bm.sc.bebasbayar.message.mp;

import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.MPMessage;

/**
 * <p>
 *  Login Message
 *  <table border="0">
 *      <tr>
 *          <th>ADDITIONAL_DATA</th><th>VALUE</th>
 *      </tr>
 *      <tr>
 *          <td><code>[ 00 ]</code></td><td>Greeting Menu</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 01 ]</code></td><td>Greeting Title</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 02 ]</code></td><td>Greeting Body</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 03 ]</code></td><td>Login Action</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 04 ]</code></td><td>Device ID</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 05 ]</code></td><td>OTP</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 06 ]</code></td><td>Device Platform</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 07 ]</code></td><td>Device Name</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 08 ]</code></td><td>Device User-Agent string</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 09 ]</code></td><td>Geo location</td>
 *      </tr>
 *      <tr>
 *          <td><code>[ 10 ]</code></td><td>Social media sign-in provider</td>
 *      </tr>
 *  </table>
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public class LoginMessage extends MPMessage {

    /**
     * Indexes 0x00 to 0x0A follow the table above; ADD_GREETING_MENU, slot 0, is declared further
     * down.
     */
    public static int ADD_GREETING_TITLE = 0x01;
    public static int ADD_GREETING_BODY = 0x02;
    /**
     * Login action requested from the server.
     */
    public static int ADD_ACTION = 0x03;
    public static int ADD_DEVICE_ID = 0x04;
    /**
     * 0x005 is plain 5; the extra leading zero changes nothing.
     */
    public static int ADD_OTP_CODE = 0x005;
    public static int ADD_PLATFORM = 0x06;

    public static int ADD_DEVICE_NAME = 0x07;

    public static int ADD_USER_AGENT = 0x08;
    public static int ADD_GEO_LOCATION = 0x09;

    /**
     * Social media sign-in provider.
     */
    public static int ADD_SOSMED_PROVIDER = 0x0A;

    /**
     * Slot 0, although it is declared after the other indexes.
     */
    public static int ADD_GREETING_MENU = 0X00;

    public static final String PATH = "login";
    public static final String PROC_CODE = "SIGNON";

    @Override
    public int getAdditionalDataCapacity() {
        // 11 is 0x0A + 1, so ADD_SOSMED_PROVIDER is the last slot that fits.
        return 11;
    }

    @SuppressWarnings("WeakerAccess")
    public LoginMessage(String outletId, String pin){
        // Message type is NET rather than TRX, and no product_code is set, unlike the transaction
        // messages.
        this.setMsg_type("NET");
        this.setProcessing_code(PROC_CODE);
        this.setOutlet_id(outletId);
        this.setPin(pin);
    }

    public LoginMessage(BaseMessage baseMessage){
        super(baseMessage);
    }
}

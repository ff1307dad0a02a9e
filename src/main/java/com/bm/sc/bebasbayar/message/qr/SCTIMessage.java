/*
 * Adds key names and action codes for QR exchanges on top of DataMessage. It has no behaviour of
 * its own: both constructors only delegate, and the JSON text still comes from
 * DataMessage.toString.
 */
package com.bm.sc.bebasbayar.message.qr;

import java.util.Map;

public class SCTIMessage extends DataMessage {

    /**
     * Each of check, generate and pay has a plain code and a _BUY variant.
     */
    public static final String CODE_CHECK = "CHECK";
    public static final String CODE_CHECK_BUY = "CHECK_BUY";
    public static final String CODE_GENERATE = "GENERATE";
    public static final String CODE_GENERATE_BUY = "GENERATE_BUY";
    public static final String CODE_PAY = "PAY";
    public static final String CODE_PAY_BUY = "PAY_BUY";
    /**
     * Despite the CODE_ prefix, this value is a request path rather than an action code.
     */
    public static final String CODE_CHECK_PATH = "merchants/checkid";

    public static final String RESPONSE = "response";
    public static final String NOMINAL = "nominal";
    public static final String NOTE = "note";
    public static final String CUSTOMER_INFO = "customer_info";
    public static final String IMAGE = "image";
    public static final String IMAGE_TYPE = "image_type";
    public static final String IMAGE_LOGO = "image_logo";
    public static final String SPI_MESSAGE = "spi_message";
    public static final String SEARCH_ID = "search_id";
    public static final String SEARCH_NAME = "search_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String POINT = "point";
    public static final String BALANCE = "balance";

    /**
     * Public, unlike DataMessage's no-argument constructor, so code outside the package can start
     * an empty message.
     */
    public SCTIMessage() {}

    public SCTIMessage(Map map) {
        super(map);
    }
}

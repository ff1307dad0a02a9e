/*
 * Turns JSON text into BaseMessage the way the sender does, then reads it through the wrappers the
 * screens use. DetailMessage and MPMessageWrapper read response_code replies, APIMessageWrapper
 * reads rc and data replies, and ApiMpMessageWrapper reads either shape. Each test checks what the
 * getters return when keys are present and the defaults when they are missing.
 */
package com.bm.sc.bebasbayar.message;

import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.ApiMpMessageWrapper;
import com.bm.sc.bebasbayar.message.mp.DetailMessage;
import com.bm.sc.bebasbayar.message.mp.MPMessageWrapper;
import com.bm.sc.util.format.Mapper;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Replies are read the way MessageSender hands them over: the JSON text through Mapper.jsonToMap
 * into BaseMessage.getEmptyInstance, then wrapped by the screen.
 */
public class MessageReplyTest {

    /**
     * Uses the same conversion chain as a live reply, so the wrappers see the same maps and lists
     * they would get from the network.
     */
    private static BaseMessage reply(String json) {
        return BaseMessage.getEmptyInstance(Mapper.<Object>jsonToMap(json));
    }

    @Test
    public void mpReplyIsReadFromResponseCodeDescriptionIncludesAndAdditionalDatas() {
        BaseMessage base = reply("{\"response_code\":\"00\",\"description\":\"Sukses\","
                + "\"includes\":{\"balance\":\"150000\",\"reff_id\":\"77\"},"
                + "\"additional_datas\":[\"Budi\",\"Jl. Merdeka\",\"40111\"],\"inbox\":\"3\"}");
        DetailMessage detail = new DetailMessage(base);

        assertTrue(detail.isOK());
        assertEquals("Sukses", detail.getMessageDescription());
        // The balance under includes arrives as the string 150000 and is read as a double. Its
        // presence marks the balance for update, while the empty reply below reports false.
        assertEquals(150000.0, detail.getBalance(), 0);
        assertTrue(detail.isBalanceNeedUpdate());
        assertEquals("Budi", detail.getValueFromAdditional_data(0));
        assertEquals("40111", detail.getValueFromAdditional_data(2));
        // a short list is padded with "" up to the message's capacity
        assertEquals(DetailMessage.ADDITIONAL_DATA_CAPACITY, detail.getAdditional_datas().size());
        assertEquals("", detail.getValueFromAdditional_data(31));
        assertEquals("3", detail.getInbox());
    }

    @Test
    public void mpReplyWithoutKeysFallsBackToDefaults() {
        // An empty object yields every default: RESULT_NOK, GENERAL_ERROR as the description,
        // inbox 0, balance 0 and an empty string for any include.
        MPMessageWrapper msg = new MPMessageWrapper(reply("{}"));
        assertEquals(BaseMessage.RESULT_NOK, msg.getResponse_code());
        assertFalse(msg.isOK());
        assertEquals(BaseMessage.GENERAL_ERROR, msg.getMessageDescription());
        assertEquals("0", msg.getInbox());
        assertEquals(0.0, msg.getBalance(), 0);
        assertEquals("", msg.getValueFromIncludes("reff_id"));
        assertFalse(msg.isBalanceNeedUpdate());
    }

    @Test
    public void apiReplyIsReadFromRcAndData() {
        APIMessageWrapper list = new APIMessageWrapper(reply(
                "{\"rc\":\"00\",\"data\":[{\"id\":\"1\"},{\"id\":\"2\"}],\"total\":\"2\"}"));
        assertTrue(list.isOK());
        // A data array gives one map per element.
        assertEquals(2, list.getData().size());
        assertEquals("2", list.getData().get(1).get("id"));

        // a single object is read as a one-element list
        APIMessageWrapper single = new APIMessageWrapper(reply("{\"rc\":\"00\",\"data\":{\"hak_akses\":\"1001:4022\"}}"));
        assertEquals("1001:4022", single.getData().get(0).get("hak_akses"));

        // a text data doubles as the description; a missing rc reads "05"
        APIMessageWrapper failed = new APIMessageWrapper(reply("{\"data\":\"PIN salah\"}"));
        // Without rc the code reads 05, and a string data value serves as the description.
        assertEquals("05", failed.getResponse_code());
        assertEquals("PIN salah", failed.getMessageDescription());
        // rc on its own gives an empty list rather than null, so callers can iterate over it
        // directly.
        assertTrue(new APIMessageWrapper(reply("{\"rc\":\"00\"}")).getData().isEmpty());
    }

    @Test
    public void apiMpWrapperReadsTheShapeOfItsSource() {
        // From an rc-shaped source the code comes from rc and the description from a string data
        // value.
        ApiMpMessageWrapper fromApi = new ApiMpMessageWrapper(reply("{\"rc\":\"00\",\"data\":\"ok\"}"));
        assertTrue(fromApi.isOK());
        assertEquals("ok", fromApi.getMessageDescription());

        MPMessageWrapper mp = new MPMessageWrapper(reply("{\"response_code\":\"06\",\"description\":\"Saldo kurang\",\"rc\":\"00\"}"));
        // Wrapping an MP message takes response_code and description, so 06 wins over the rc of 00
        // in the same body.
        ApiMpMessageWrapper fromMp = new ApiMpMessageWrapper(mp);
        assertEquals("06", fromMp.getResponse_code());
        assertEquals("Saldo kurang", fromMp.getMessageDescription());
        // isBalanceInsufficient holds for this body, whose response code is 06.
        assertTrue(mp.isBalanceInsufficient());

        // An error instance keeps both its code and its text when wrapped for the API.
        BaseMessage error = BaseMessage.getErrorInstance("05", "Tidak ada koneksi");
        APIMessageWrapper wrapped = new APIMessageWrapper(error);
        assertEquals("05", wrapped.getResponse_code());
        assertEquals("Tidak ada koneksi", wrapped.getMessageDescription());
        // the request defaults every message starts with
        HashMap<String, Object> request = new MPMessageWrapper().getMap();
        // A wrapper built without arguments already carries the via and app id entries in its
        // request map.
        assertEquals("BBMAXIPAY", request.get(BaseMessage.INDEX_VIA));
        assertEquals("SPEEDCASH", request.get(BaseMessage.INDEX_APPID));
    }
}

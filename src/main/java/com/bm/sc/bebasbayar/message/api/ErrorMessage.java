/*
 * Sends an error subject and description for one outlet, keyed by "client_id_outlet", to the
 * "submit/stacktrace" route.
 */
package com.bm.sc.bebasbayar.message.api;

import com.bm.sc.bebasbayar.message.APIMessage;
import com.bm.sc.bebasbayar.message.BaseMessage;

public class ErrorMessage extends APIMessage {

    public ErrorMessage(BaseMessage message) {
        super(message);
    }

    public ErrorMessage(String clientIdOutlet) {
        setItem("client_id_outlet", clientIdOutlet);
    }

    /**
     * Both setters overwrite the previous value, so each message carries at most one subject and
     * one description.
     */
    public void setErrorSubject(String subject) {
        setItem("error_subject", subject);
    }

    public void setErrorDescription(String description) {
        setItem("error_description", description);
    }

    @Override
    public String getPath() {
        return "submit/stacktrace";
    }
}

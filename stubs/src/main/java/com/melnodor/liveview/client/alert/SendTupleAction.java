/*
 * Stand-in for the LiveView client's alert action that sends a tuple to a StreamBase stream.
 */
package com.melnodor.liveview.client.alert;

import java.util.LinkedHashMap;
import java.util.Map;

public class SendTupleAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String sbUri;
    private String inputStream;
    private final Map<String, String> fieldSubstitutions = new LinkedHashMap<String, String>();

    SendTupleAction() {
        super(ActionType.SEND_TUPLE);
    }

    public String getSbUri() {
        return sbUri;
    }

    public void setSbUri(String sbUri) {
        this.sbUri = sbUri;
    }

    public String getInputStream() {
        return inputStream;
    }

    public void setInputStream(String inputStream) {
        this.inputStream = inputStream;
    }

    public Map<String, String> getFieldSubstitutions() {
        return fieldSubstitutions;
    }
}

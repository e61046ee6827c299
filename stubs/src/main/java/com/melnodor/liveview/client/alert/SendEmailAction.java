/*
 * Stand-in for the LiveView client's alert action that sends an email.
 */
package com.melnodor.liveview.client.alert;

import java.util.ArrayList;
import java.util.List;

public class SendEmailAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String subject;
    private String body;
    private final List<String> to = new ArrayList<String>();
    private final List<String> cc = new ArrayList<String>();
    private final List<String> bcc = new ArrayList<String>();

    SendEmailAction() {
        super(ActionType.SEND_EMAIL);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<String> getTo() {
        return to;
    }

    public List<String> getCc() {
        return cc;
    }

    public List<String> getBcc() {
        return bcc;
    }
}

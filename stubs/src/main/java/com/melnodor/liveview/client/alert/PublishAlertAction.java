/*
 * Stand-in for the LiveView client's alert action that publishes an alert.
 */
package com.melnodor.liveview.client.alert;

public class PublishAlertAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String messageTemplate;
    private String alertKey;
    private String alertRecipient;

    PublishAlertAction() {
        super(ActionType.PUBLISH_ALERT);
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getAlertKey() {
        return alertKey;
    }

    public void setAlertKey(String alertKey) {
        this.alertKey = alertKey;
    }

    public String getAlertRecipient() {
        return alertRecipient;
    }

    public void setAlertRecipient(String alertRecipient) {
        this.alertRecipient = alertRecipient;
    }
}

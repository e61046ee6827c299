/*
 * Stand-in for the LiveView client's base of an alert rule's actions.
 */
package com.melnodor.liveview.client.alert;

import java.io.Serializable;

public abstract class AlertRuleAction implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActionType {
        PUBLISH_ALERT, EXECUTE_JAVA, EXECUTE_OS_COMMAND, LV_PUBLISH_ALERT, ISSUE_DELETE_QUERY, SEND_EMAIL, SEND_TUPLE,
        INVOKE_HTTP
    }

    private final ActionType actionType;
    private String description;
    private boolean enabled = true;

    AlertRuleAction(ActionType actionType) {
        this.actionType = actionType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

/*
 * Stand-in for the LiveView client's alert rule: its trigger (a cron string or a query config), its
 * message and its actions. The server sets the GUID and the dates when the rule is saved.
 */
package com.melnodor.liveview.client.alert;

import com.melnodor.liveview.client.QueryConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertRule implements Serializable {
    private static final long serialVersionUID = 1L;

    String guid;
    Date created;
    Date lastUpdated;
    boolean valid = true;
    String statusMessage;
    private String owner;
    private String name;
    private String messageTemplate;
    private String description;
    private String cronString;
    private Integer severity;
    private Integer quiescence;
    private boolean enabled = true;
    private QueryConfig alertQueryConfig;
    private final List<AlertRuleAction> actions = new ArrayList<AlertRuleAction>();

    AlertRule() {
    }

    public String getGUID() {
        return guid;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * False when the rule's query names a table the server no longer has; the status message says
     * why.
     */
    public boolean isValid() {
        return valid;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCronString() {
        return cronString;
    }

    public void setCronString(String cronString) {
        this.cronString = cronString;
    }

    public Integer getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public Integer getQuiescence() {
        return quiescence;
    }

    public void setQuiescence(int quiescence) {
        this.quiescence = quiescence;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public QueryConfig getAlertQueryConfig() {
        return alertQueryConfig;
    }

    public void setAlertQueryConfig(QueryConfig alertQueryConfig) {
        this.alertQueryConfig = alertQueryConfig;
    }

    public List<AlertRuleAction> getActions() {
        return actions;
    }

    private <A extends AlertRuleAction> A add(A action) {
        actions.add(action);
        return action;
    }

    public PublishAlertAction newPublishAlertAction() {
        return add(new PublishAlertAction());
    }

    public ExecuteJavaAction newExecuteJavaAction() {
        return add(new ExecuteJavaAction());
    }

    public ExecuteOSCommandAction newExecuteOSCommandAction() {
        return add(new ExecuteOSCommandAction());
    }

    public LVPublishAlertAction newLVPublishAlertAction() {
        return add(new LVPublishAlertAction());
    }

    public IssueDeleteQueryAction newIssueDeleteQueryAction() {
        return add(new IssueDeleteQueryAction());
    }

    public SendEmailAction newSendEmailAction() {
        return add(new SendEmailAction());
    }

    public SendTupleAction newSendTupleAction() {
        return add(new SendTupleAction());
    }

    public InvokeHTTPAction newInvokeHTTPAction() {
        return add(new InvokeHTTPAction());
    }
}

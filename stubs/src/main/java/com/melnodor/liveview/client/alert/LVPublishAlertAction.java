/*
 * Stand-in for the LiveView client's alert action that publishes to a LiveView table.
 */
package com.melnodor.liveview.client.alert;

import java.util.LinkedHashMap;
import java.util.Map;

public class LVPublishAlertAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String lvUri;
    private String tableName;
    private final Map<String, String> fieldSubstitutions = new LinkedHashMap<String, String>();

    LVPublishAlertAction() {
        super(ActionType.LV_PUBLISH_ALERT);
    }

    public String getLvUri() {
        return lvUri;
    }

    public void setLvUri(String lvUri) {
        this.lvUri = lvUri;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Map<String, String> getFieldSubstitutions() {
        return fieldSubstitutions;
    }
}

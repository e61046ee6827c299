/*
 * Stand-in for the LiveView client's alert action that runs a Java class.
 */
package com.melnodor.liveview.client.alert;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExecuteJavaAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String clazz;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    ExecuteJavaAction() {
        super(ActionType.EXECUTE_JAVA);
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}

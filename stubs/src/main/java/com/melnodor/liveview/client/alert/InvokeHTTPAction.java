/*
 * Stand-in for the LiveView client's alert action that makes an HTTP request.
 */
package com.melnodor.liveview.client.alert;

import java.util.LinkedHashMap;
import java.util.Map;

public class InvokeHTTPAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String url;
    private String method;
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    private String body;

    InvokeHTTPAction() {
        super(ActionType.INVOKE_HTTP);
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

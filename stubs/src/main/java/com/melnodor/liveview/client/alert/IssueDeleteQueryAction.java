/*
 * Stand-in for the LiveView client's alert action that deletes rows of a table.
 */
package com.melnodor.liveview.client.alert;

public class IssueDeleteQueryAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String table;
    private String deletePredicate;

    IssueDeleteQueryAction() {
        super(ActionType.ISSUE_DELETE_QUERY);
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getDeletePredicate() {
        return deletePredicate;
    }

    public void setDeletePredicate(String deletePredicate) {
        this.deletePredicate = deletePredicate;
    }
}

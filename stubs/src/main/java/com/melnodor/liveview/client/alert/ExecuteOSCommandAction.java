/*
 * Stand-in for the LiveView client's alert action that runs an operating system command.
 */
package com.melnodor.liveview.client.alert;

public class ExecuteOSCommandAction extends AlertRuleAction {
    private static final long serialVersionUID = 1L;
    private String command;

    ExecuteOSCommandAction() {
        super(ActionType.EXECUTE_OS_COMMAND);
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}

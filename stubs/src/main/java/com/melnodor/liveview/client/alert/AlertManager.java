/*
 * Stand-in for the LiveView client's alert manager. Rules are stored per server and handed out as
 * copies. Alerts are stored, not fired: the stand-in runs no rule's query or schedule and takes no
 * action.
 */
package com.melnodor.liveview.client.alert;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class AlertManager {
    private final Map<String, AlertRule> rules;
    private final Predicate<String> tableExists;

    /**
     * @param rules the server's stored rules by GUID
     * @param tableExists whether the server has a table of that name
     */
    public AlertManager(Map<String, AlertRule> rules, Predicate<String> tableExists) {
        this.rules = rules;
        this.tableExists = tableExists;
    }

    public AlertRule createAlertRule() {
        return new AlertRule();
    }

    /**
     * Saves the rule, new or changed, and returns the saved copy. A rule needs exactly one of a
     * cron string and a query config, and the query config a table the server has.
     */
    public AlertRule setAlertRule(AlertRule rule) {
        boolean cron = rule.getCronString() != null;
        boolean query = rule.getAlertQueryConfig() != null;
        if (cron == query) {
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error(cron
                    ? "An alert rule can not have both a cron string and a query config"
                    : "An alert rule needs a cron string or a query config");
        }
        if (query && !tableExists.test(rule.getAlertQueryConfig().getTable())) {
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("The alert query's table "
                    + rule.getAlertQueryConfig().getTable() + " does not exist");
        }
        AlertRule saved = copy(rule);
        Date now = new Date();
        synchronized (rules) {
            if (saved.guid == null) {
                saved.guid = UUID.randomUUID().toString();
                saved.created = now;
            }
            saved.lastUpdated = now;
            rules.put(saved.guid, saved);
        }
        return view(saved);
    }

    public AlertRule getAlertRule(String id) {
        synchronized (rules) {
            return view(stored(id));
        }
    }

    /**
     * The rules of one owner, or of every owner for "*".
     */
    public List<AlertRule> getAlertRules(String user) {
        List<AlertRule> found = new ArrayList<AlertRule>();
        synchronized (rules) {
            for (AlertRule rule : rules.values()) {
                if ("*".equals(user) || user.equals(rule.getOwner())) {
                    found.add(view(rule));
                }
            }
        }
        return found;
    }

    public void deleteAlertRule(String id) {
        synchronized (rules) {
            rules.remove(stored(id).guid);
        }
    }

    private AlertRule stored(String id) {
        AlertRule rule = rules.get(id);
        if (rule == null) {
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("No alert rule with id " + id);
        }
        return rule;
    }

    /**
     * A copy of a stored rule, marked invalid if its query's table is gone.
     */
    private AlertRule view(AlertRule rule) {
        AlertRule copy = copy(rule);
        copy.valid = copy.getAlertQueryConfig() == null || tableExists.test(copy.getAlertQueryConfig().getTable());
        copy.statusMessage = copy.valid ? null : "Table " + copy.getAlertQueryConfig().getTable() + " does not exist";
        return copy;
    }

    private static AlertRule copy(AlertRule rule) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(rule);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (AlertRule) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new LiveViewException(LiveViewExceptionType.ALERT_VALIDATION_ERROR, "Can not copy alert rule: " + e);
        }
    }
}

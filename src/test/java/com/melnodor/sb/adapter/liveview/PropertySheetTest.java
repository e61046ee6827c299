/*
 * Checks the adapters' bean metadata and runtime settings without any server. The java.beans
 * Introspector must report the described properties with their display names. Setting a log level
 * must change that adapter class's own SLF4J logger once its container has run. Every adapter must
 * also supply an icon resource for each IconKind.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.operator.Container;
import com.melnodor.sb.operator.Operator;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The property sheets, the log level property and the palette icons.
 */
public class PropertySheetTest {

    /**
     * Maps each property name the Introspector reports to its display name. The TreeMap keeps the
     * names sorted, so the key set can be compared with an ordered list.
     */
    private static Map<String, String> described(Class<?> adapter) throws Exception {
        Map<String, String> names = new TreeMap<String, String>();
        for (PropertyDescriptor d : Introspector.getBeanInfo(adapter).getPropertyDescriptors()) {
            names.put(d.getName(), d.getDisplayName());
        }
        return names;
    }

    @Test
    public void introspectorFindsTheDescribedProperties() throws Exception {
        Map<String, String> delete = described(LiveViewDelete.class);
        // LiveViewDelete must expose exactly these five properties, in sorted order, and no
        // others.
        assertEquals(List.of("connectInline", "encapsulatingLV", "logLevel", "shareConnection", "uri"), List.copyOf(delete.keySet()));
        assertEquals("Share LiveView Connection", delete.get(LiveViewDeleteBeanInfo.SHARE_CONNECTION));

        Map<String, String> publish = described(LiveViewPublish.class);
        assertEquals("LiveView Table Name", publish.get(LiveViewPublishBeanInfo.LVTABLE_NAME));
        // For LiveViewPublish only a subset is required, so extra properties do not fail the test;
        // the map itself is the failure message.
        assertTrue(publish.keySet().containsAll(List.of("uri", "dynamicTableName", "adHoc", "strictSchema", "throughPort",
                "deleteField", "reliablePub", "pubName", "seqField", "ackPeriod", "logLevel")), publish.toString());
    }

    @Test
    public void logLevelSetsTheAdaptersOwnLevel() throws Exception {
        LiveViewDelete delete = new LiveViewDelete();
        delete.setLogLevel(Operator.LogLevel.DEBUG);
        LiveViewReady ready = new LiveViewReady();
        ready.setLogLevel(Operator.LogLevel.ERROR);
        Container c = new Container("levels");
        c.add("delete", delete, delete.getProposedInputSchemas("d"));
        c.add("ready", ready);
        // The container is started and stopped before the checks, so the levels are expected to be
        // applied during start and to remain in force after stop.
        c.start();
        c.stop();
        assertTrue(LoggerFactory.getLogger(LiveViewDelete.class).isDebugEnabled());
        // An ERROR level leaves WARN disabled on LiveViewReady's logger.
        assertFalse(LoggerFactory.getLogger(LiveViewReady.class).isWarnEnabled());
    }

    @Test
    public void everyAdapterHasAnIconOfEachSize() {
        for (Operator op : List.of(new LiveViewReady(), new LiveViewPublish(), new LiveViewQuery(), new LiveViewDelete(),
                new LiveViewCreateDropTables(), new LiveViewAlerts())) {
            for (Operator.IconKind kind : Operator.IconKind.values()) {
                // The message names the adapter class and the icon kind, so a missing resource is
                // easy to locate.
                assertNotNull(op.getIconResource(kind), op.getClass().getSimpleName() + " " + kind);
            }
        }
    }
}

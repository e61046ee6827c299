/*
 * Stand-in for the StreamBase runtime's Operator base class: the members the adapters call or
 * override, wired to the Container that hosts the operator.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the name, container and port schemas that Container fills in, and hands sending, runnable
 * registration and shouldRun to that container; lifecycle hooks are empty, and port counts,
 * proposed schemas and icons return null.
 */
public abstract class Operator {

    public enum LogLevel { ERROR, WARN, INFO, DEBUG, TRACE }

    public enum IconKind { PALETTE_ICON_SMALL, PALETTE_ICON_LARGE, CANVAS_OVERLAY_ICON }

    /**
     * An object that operators of one container share under a key.
     */
    public interface SharedObject {
        void startObject() throws StreamBaseException;

        void suspendObject() throws StreamBaseException;

        void resumeObject() throws StreamBaseException;

        void shutdownObject() throws StreamBaseException;
    }

    public interface SharedObjectManager {
        SharedObject getSharedObject(String key);

        void registerSharedObject(String key, SharedObject object) throws StreamBaseException;
    }

    public interface RuntimeEnvironment {
        SharedObjectManager getSharedObjectManager();
    }

    /**
     * A typecheck failure caused by the value of one property.
     */
    public static class PropertyTypecheckException extends TypecheckException {
        private static final long serialVersionUID = 1L;

        public PropertyTypecheckException(Operator op, String propertyName, String message) {
            super(Msg.format("{0}: property {1}: {2}", op.getName(), propertyName, message));
        }
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private String displayName;

    // Set by the Container
    String name;
    Container container;
    List<Schema> inputSchemas = new ArrayList<Schema>();
    final Map<Integer, Schema> outputSchemas = new ConcurrentHashMap<Integer, Schema>();

    /**
     * Port hints and the short name are for the host's palette; the Container has none.
     */
    protected void setPortHints(int inputPorts, int outputPorts) {
    }

    protected void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    protected void setShortDisplayName(String shortDisplayName) {
    }

    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return name;
    }

    public String getContainerName() {
        return container.getName();
    }

    public String getFullyQualifiedName() {
        return getContainerName() + "." + name;
    }

    /**
     * Sets the level of a logback logger; another logging backend is refused.
     */
    public static void setLogLevel(Logger logger, LogLevel level) throws StreamBaseException {
        if (!(logger instanceof ch.qos.logback.classic.Logger)) {
            throw new StreamBaseException("Not a logback logger: " + logger.getClass().getName());
        }
        ((ch.qos.logback.classic.Logger) logger).setLevel(ch.qos.logback.classic.Level.toLevel(level.name()));
    }

    public RuntimeEnvironment getRuntimeEnvironment() {
        return container;
    }

    protected void requireInputPortCount(int count) throws TypecheckException {
        if (inputSchemas.size() != count) {
            throw new TypecheckException(Msg.format("{0} needs {1} input ports, not {2}", name, count,
                    inputSchemas.size()));
        }
    }

    public Schema getInputSchema(int port) {
        return inputSchemas.get(port);
    }

    public Schema getRuntimeInputSchema(int port) {
        return inputSchemas.get(port);
    }

    public void setOutputSchema(int port, Schema schema) {
        outputSchemas.put(port, schema);
    }

    public Schema getOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        container.send(this, port, tuple);
    }

    /**
     * Sends synchronously on the calling thread, exactly like sendOutput, whereas the real runtime
     * queues an async send for later delivery.
     */
    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
        container.send(this, port, tuple);
    }

    public void registerRunnable(Runnable runnable, boolean daemon) {
        container.register(this, runnable, daemon);
    }

    public boolean shouldRun() {
        return container.isRunning();
    }

    public void typecheck() throws TypecheckException {
    }

    public void init() throws StreamBaseException {
    }

    public void shutdown() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    }

    public PortCounts getPortCounts() throws TypecheckException {
        return null;
    }

    public Schema[] getProposedInputSchemas(String baseName) {
        return null;
    }

    public URL getIconResource(IconKind kind) {
        return null;
    }

    @Override
    public String toString() {
        return name + " (" + displayName + ")";
    }
}

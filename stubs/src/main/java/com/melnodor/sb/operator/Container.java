/*
 * Stand-in for the StreamBase server's container: the host's part. It typechecks, starts, feeds
 * and stops the operators added to it, and keeps what they send on each output port.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the added operators in one process: start typechecks and inits each in the order added,
 * then starts shared objects and runnable threads; enqueue calls processTuple on the caller's
 * thread, and each sent tuple is cloned into a per-port queue, whereas the real server routes it
 * to the operators connected downstream.
 */
public class Container implements Operator.RuntimeEnvironment, Operator.SharedObjectManager {
    private final String name;
    private final Map<String, Operator> operators = new LinkedHashMap<String, Operator>();
    private final Map<String, BlockingQueue<Tuple>> outputs = new ConcurrentHashMap<String, BlockingQueue<Tuple>>();
    private final Map<String, Operator.SharedObject> sharedObjects = new ConcurrentHashMap<String, Operator.SharedObject>();
    private final List<Thread> threads = new ArrayList<Thread>();
    private volatile boolean running = false;

    public Container(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public <T extends Operator> T add(String name, T operator, Schema... inputSchemas) {
        operator.name = name;
        operator.container = this;
        operator.inputSchemas = Arrays.asList(inputSchemas);
        operators.put(name, operator);
        return operator;
    }

    /**
     * Typechecks and initializes each operator in the order added, then starts each registered
     * runnable on its own thread.
     */
    public void start() throws StreamBaseException {
        for (Operator op : operators.values()) {
            op.typecheck();
            op.init();
        }
        for (Operator.SharedObject object : sharedObjects.values()) {
            object.startObject();
        }
        running = true;
        for (Thread thread : threads) {
            thread.start();
        }
    }

    public void enqueue(String operatorName, int port, Tuple tuple) throws StreamBaseException {
        operators.get(operatorName).processTuple(port, tuple);
    }

    /**
     * Copies of every tuple that the operator sent on that port, in order.
     */
    public BlockingQueue<Tuple> output(String operatorName, int port) {
        return outputs.computeIfAbsent(operatorName + ":" + port, k -> new LinkedBlockingQueue<Tuple>());
    }

    public void suspend() throws StreamBaseException {
        for (Operator op : operators.values()) {
            op.suspend();
        }
        for (Operator.SharedObject object : sharedObjects.values()) {
            object.suspendObject();
        }
    }

    public void resume() throws StreamBaseException {
        for (Operator.SharedObject object : sharedObjects.values()) {
            object.resumeObject();
        }
        for (Operator op : operators.values()) {
            op.resume();
        }
    }

    /**
     * Turns shouldRun false, interrupts and joins the runnables' threads, then shuts each operator
     * down.
     */
    public void stop() throws StreamBaseException {
        running = false;
        for (Thread thread : threads) {
            thread.interrupt();
        }
        for (Thread thread : threads) {
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (Operator op : operators.values()) {
            op.shutdown();
        }
        for (Operator.SharedObject object : sharedObjects.values()) {
            object.shutdownObject();
        }
    }

    @Override
    public Operator.SharedObjectManager getSharedObjectManager() {
        return this;
    }

    @Override
    public Operator.SharedObject getSharedObject(String key) {
        return sharedObjects.get(key);
    }

    @Override
    public void registerSharedObject(String key, Operator.SharedObject object) {
        sharedObjects.put(key, object);
    }

    void send(Operator op, int port, Tuple tuple) {
        output(op.getName(), port).add(tuple.clone());
    }

    void register(Operator op, Runnable runnable, boolean daemon) {
        Thread thread = new Thread(runnable, name + "." + op.getName());
        thread.setDaemon(daemon);
        threads.add(thread);
    }

    boolean isRunning() {
        return running;
    }
}

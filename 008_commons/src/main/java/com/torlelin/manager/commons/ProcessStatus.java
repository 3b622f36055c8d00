/*
 * Tracks one long-running process as a small state machine whose transition methods lock on the
 * instance. start moves any state except RUNNING or CANCELING to RUNNING and wipes the previous
 * run's data. cancel then moves RUNNING to CANCELING, after which canceled ends it as CANCELED,
 * while completed ends a RUNNING run directly. error can end a run from any state, and clear
 * returns a finished status to IDLE. cloneMe hands callers a copy taken under the same lock.
 */
package com.torlelin.manager.commons;

import java.beans.Transient;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ProcessStatus implements Cloneable {
    public enum State {
                       IDLE,
                       RUNNING,
                       COMPLETED,
                       CANCELING,
                       CANCELED,
                       ERROR
    }

    private State   state = State.IDLE;
    private Date    startedAt;
    private String  startedBy;
    private String  canceledBy;
    private double  progress;
    private Date    finishedAt;
    private Object  info;
    private String  error;
    /**
     * Messages used by the transition methods for the IllegalStateException they throw.
     */
    private String  isRunningMsg     = "Process is running.";
    private String  isCancelingMsg   = "Process is been canceled.";
    private String  alreadyRunningMsg= "Process already running.";
    private String  notRunningMsg    = "Process is not running.";

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * java.beans.Transient marks these derived flags as transient to bean introspection; each is
     * computed from state rather than stored.
     */
    @Transient
    public synchronized boolean isRunning() {
        return state == State.RUNNING;
    }

    @Transient
    public synchronized boolean isCanceling() {
        return state == State.CANCELING;
    }

    @Transient
    public synchronized boolean isCompleted() {
        return state == State.COMPLETED;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public String getCanceledBy() {
        return canceledBy;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * No range check is made, so any double, including negatives or values above 1, is stored as
     * given.
     */
    public synchronized void setProgress(double progress) {
        this.progress = progress;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public String getError() {
        return error;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    public synchronized void clear() {
        // Only IDLE, COMPLETED, CANCELED or ERROR can be reset; an active run must finish first.
        if (isRunning()) {
            throw new IllegalStateException(isRunningMsg);
        }
        if (isCanceling()) {
            throw new IllegalStateException(isCancelingMsg);
        }

        this.state      = State.IDLE;
        this.startedAt  = null;
        this.startedBy  = null;
        this.finishedAt = null;
        this.canceledBy = null;
        this.progress   = 0.0;
        this.error      = null;
        this.info       = null;
    }

    /**
     * Refused while RUNNING or CANCELING, so a restart from any finished state is allowed.
     * Every field from an earlier run is reset.
     */
    public synchronized void start(String user) {
        if (isRunning()) {
            throw new IllegalStateException(alreadyRunningMsg);
        }
        if (isCanceling()) {
            throw new IllegalStateException(isCancelingMsg);
        }

        this.state      = State.RUNNING;
        this.startedAt  = new Date();
        this.startedBy  = user;
        this.finishedAt = null;
        this.canceledBy = null;
        this.progress   = 0.0;
        this.error      = null;
        this.info       = null;
    }

    public synchronized void cancel(String user) {
        if (!isRunning()) {
            throw new IllegalStateException(notRunningMsg);
        }

        // Cancel only records the request and its user; finishedAt stays null until canceled() is
        // called while CANCELING.
        state      = State.CANCELING;
        canceledBy = user;
    }

    public synchronized void canceled() {
        if (!isCanceling()) {
            throw new IllegalStateException(notRunningMsg);
        }

        state      = State.CANCELED;
        finishedAt = new Date();
    }

    public synchronized void completed() {
        if (!isRunning()) {
            throw new IllegalStateException(notRunningMsg);
        }

        state      = State.COMPLETED;
        finishedAt = new Date();
    }

    public synchronized void error(Exception e) {
        // Unlike the other transitions there is no state check, so this also overwrites COMPLETED,
        // CANCELED or IDLE.
        this.state = State.ERROR;
        // Falls back to the class name when there is no message, e.g. new IllegalStateException()
        // gives "java.lang.IllegalStateException".
        this.error = Optional.ofNullable(e.getMessage()).orElse(e.getClass().getName());
        this.finishedAt = new Date();
    }

    public synchronized ProcessStatus cloneMe() {
        try {
            // Object.clone copies fields shallowly, so the Date objects and info are shared with
            // the original.
            return (ProcessStatus)this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override public String toString() {
        // Reflection prints every field, including the message strings, in the default style.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}

/*
 * Lists the sections a caller selects for a support data bundle (configuration, logs, database
 * contents, database configuration and database log) plus a user string. cloneMe gives an
 * independent copy that can be changed without affecting the original.
 */
package com.torlelin.manager.entities.client;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SupportDataOptions implements Cloneable {

    private boolean config;

    private boolean logs;

    private boolean database;

    private boolean databaseConfig;

    private boolean databaseLog;

    private String user;

    public boolean isConfig() {
        return config;
    }

    public void setConfig(boolean config) {
        this.config = config;
    }

    public boolean isLogs() {
        return logs;
    }

    /**
     * Writes the logs flag, even though the parameter is named log.
     */
    public void setLogs(boolean log) {
        this.logs = log;
    }

    public boolean isDatabase() {
        return database;
    }

    public void setDatabase(boolean database) {
        this.database = database;
    }

    public boolean isDatabaseConfig() {
        return databaseConfig;
    }

    public void setDatabaseConfig(boolean databaseConfig) {
        this.databaseConfig = databaseConfig;
    }

    public boolean isDatabaseLog() {
        return databaseLog;
    }

    public void setDatabaseLog(boolean databaseLog) {
        this.databaseLog = databaseLog;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Object.clone copies each field. The fields are booleans and a String, so the copy shares no
     * mutable state. Because the class implements Cloneable, the catch branch is never reached in
     * practice and only turns the checked exception into an unchecked one.
     */
    public SupportDataOptions cloneMe() {
        try {
            return (SupportDataOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}

package com.torlelin.manager.entities.server;

/*
    Projection exposing only the general fields of a test view.
 */
public interface TestViewGenerals {

    /**
     * Each getter matches a TestView property by name.
     */
    long getId();
    String getName();
    String getByKey();
    String getCreatedBy();
    Boolean getShowInDashboard();

}

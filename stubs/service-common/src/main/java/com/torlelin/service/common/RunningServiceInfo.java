package com.torlelin.service.common;

/**
 * Stand-in for the maker's service-common library (not served by any registry): what a running
 * service says of itself. Only the constructor is called.
 */
public class RunningServiceInfo {
    private final String name;
    private final String version;
    private final String url;

    public RunningServiceInfo(String name, String version, String url) {
        this.name = name;
        this.version = version;
        this.url = url;
    }

    @Override
    public String toString() {
        return "RunningServiceInfo{name=" + name + ", version=" + version + ", url=" + url + "}";
    }
}

/*
 * Holds what a reporting client needs to post one test to a server: the server url, credentials,
 * project, ids, start and finish times, and the cookies the server sent back. Setters return the
 * same instance for chaining, and most are synchronized. Changing the url, username, password or
 * access key drops the stored cookies and resets lastTimeUsed to 0, so haveSession reports false
 * until setSessionHeaders fills the map again. getSessionHeadersAsString and
 * getSessionIdHeaderValue read that map back. getTestUrl needs managerTestId and project set
 * first.
 */
package com.torlelin.manager.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.Header;

/**
 * Hold any information required by Publisher And Reporter to correctly post to server.
 */
public class TestSession {

    /**
     * Key that getSessionIdHeaderValue looks up in the cookie map; it begins with
     * SESSION_HEADERS_PREFIX.
     */
    public static final String SESSION_ID_HEADER = "SEETEST-REPORTER-JSESSIONID";
    public static final String SESSION_HEADERS_PREFIX = "SEETEST-REPORTER-";

    // -- properties -----------------------------------------------------------------------------
    private String managerTestId;
    private String testName;
    private String url;
    private String username;
    private String password;
    private String project;
    private String accessKey;
    /**
     * Epoch milliseconds, taken from System.currentTimeMillis when the session is constructed
     * unless overwritten.
     */
    private long startTime;
    /**
     * Stays -1 until setFinishTime is called.
     */
    private long finishTime;
    private String managerProjectId;
    /**
     * Cookie name to value; null until first filled or read, and both null and empty count as no
     * session.
     */
    private Map<String, String> sessionHeaders;
    /**
     * Epoch milliseconds of the last updateLastTimeUsed call, or 0 after any change of url or
     * credentials.
     */
    private long lastTimeUsed;
    private boolean testLessSession;

    /**
     * Connection and credential fields start null, so haveCredentials and haveProject are false
     * until the setters run.
     */
    public TestSession(final String testName, boolean testLessSession) {
        this.testName = testName;
        this.startTime = System.currentTimeMillis();
        this.finishTime = -1;
        this.managerTestId = null;
        this.url = null;
        this.username = null;
        this.password = null;
        this.project = null;
        this.accessKey = null;
        this.testLessSession = testLessSession;
    }

    public TestSession(final String testName) {
        this(testName, false);
    }

    /**
     * Uses an empty test name.
     */
    public static TestSession create() {
        return create("");
    }

    public static TestSession create(final String testName) {
        return new TestSession(testName);
    }

    /**
     * Uses a fixed name and sets the flag read back by isTestLessSession.
     */
    public static TestSession createTestLessSession() {
        return new TestSession("TEST LESS SESSION", true);
    }

    public synchronized TestSession setTestName(String testName) {
        this.testName = testName;
        return this;
    }

    public synchronized TestSession setManagerTestId(String managerTestId) {
        this.managerTestId = managerTestId;
        return this;
    }

    public synchronized TestSession setUrl(String url) {
        // StringUtils.compare treats null as less than any string, so null to "x" counts as a
        // change, while null to null does not.
        if (StringUtils.compare(url, this.url) != 0) {
            sessionHeaders = null;
            lastTimeUsed = 0;
        }
        this.url = url;
        return this;
    }

    public synchronized TestSession setUsername(String username) {
        if (StringUtils.compare(username, this.username) != 0) {
            sessionHeaders = null;
            lastTimeUsed = 0;
        }
        this.username = username;
        return this;
    }

    public synchronized TestSession setPassword(String password) {
        if (StringUtils.compare(password, this.password) != 0) {
            sessionHeaders = null;
            lastTimeUsed = 0;
        }
        this.password = password;
        return this;
    }

    /**
     * Unlike the url and credential setters, a new project keeps the stored cookies.
     */
    public synchronized TestSession setProject(String project) {
        this.project = project;
        return this;
    }

    public synchronized TestSession setAccessKey(String accessKey) {
        if (StringUtils.compare(accessKey, this.accessKey) != 0) {
            sessionHeaders = null;
            lastTimeUsed = 0;
        }
        this.accessKey = accessKey;
        return this;
    }

    public synchronized TestSession setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public synchronized TestSession setFinishTime(long finishTime) {
        this.finishTime = finishTime;
        return this;
    }

    public String getManagerTestId() {
        return managerTestId;
    }

    public String getTestName() {
        return testName;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProject() {
        return project;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    /**
     * With managerTestId "42" and project "demo" this returns "/#/test/42/project/demo/"; a null
     * or whitespace-only value in either field throws IllegalStateException.
     */
    public String getTestUrl() {
        if (managerTestId == null || managerTestId.trim().isEmpty()) {
            throw new IllegalStateException(String.format("TestSession: managerTestId must be set: [%s]", managerTestId));
        }
        if (project == null || project.trim().isEmpty()) {
            throw new IllegalStateException(String.format("TestSession: project must be set: [%s]", project));
        }
        return String.format("/#/test/%s/project/%s/", managerTestId, project);
    }

    public String getManagerProjectId() {
        return managerProjectId;
    }

    public TestSession setManagerProjectId(String managerProjectId) {
        this.managerProjectId = managerProjectId;
        return this;
    }

    /**
     * Goes through getSessionHeaders, so it creates an empty map if none exists and returns null
     * when the id key is absent.
     */
    public String getSessionIdHeaderValue() {
        return getSessionHeaders().get(SESSION_ID_HEADER);
    }

    public synchronized String getSessionHeadersAsString() {
        if (sessionHeaders == null || sessionHeaders.isEmpty()) {
            return "";
        }

        // The map {A=1, B=2} gives "A=1;B=2" or "B=2;A=1", since HashMap order is unspecified.
        String result = "";
        boolean first = true;
        for (Map.Entry<String, String> setCookie : sessionHeaders.entrySet()) {
            result += String.format("%s%s=%s", first ? "" : ";", setCookie.getKey(), setCookie.getValue());
            first = false;
        }
        return result;
    }

    public synchronized Map<String, String> getSessionHeaders() {
        if (sessionHeaders == null) {
            sessionHeaders = new HashMap<>();
        }
        return sessionHeaders;
    }

    public synchronized TestSession setSessionHeaders(List<Header> setCookieList) {
        if (sessionHeaders == null) {
            sessionHeaders = new HashMap<>();
        }
        for (Header setCookie : setCookieList) {
            // For "JSESSIONID=abc; Path=/" the parts are "JSESSIONID", "abc; Path" and "/", so the
            // stored value is "abc". A value with no "=" makes parts[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = setCookie.getValue().split("=");
            String name = parts[0];
            String value = parts[1].split(";")[0];
            // Entries merge into the existing map, and a repeated name overwrites its earlier
            // value.
            sessionHeaders.put(name, value);
        }
        return this;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    /**
     * Not synchronized, unlike the setters.
     */
    public void updateLastTimeUsed() {
        this.lastTimeUsed = System.currentTimeMillis();
    }

    public boolean haveSession() {
        return sessionHeaders != null && !sessionHeaders.isEmpty();
    }

    public boolean haveCredentials() {
        // An access key alone is enough; otherwise both username and password must be non-blank.
        return (StringUtils.isNotBlank(accessKey) ||
                (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)));
    }

    public boolean haveProject() {
        return StringUtils.isNotBlank(project);
    }

    public boolean haveTestId() {
        return StringUtils.isNotBlank(managerTestId);
    }

    public boolean isTestLessSession() {
        return this.testLessSession;
    }

    /**
     * Hands this session to ManagerPublisherFactory.
     */
    public ManagerPublisher createPublisher() {
        return ManagerPublisherFactory.create(this);
    }

    @Override
    public String toString() {
        // Lists every field but password and accessKey.
        return new ReflectionToStringBuilder(this, ToStringStyle.JSON_STYLE).setExcludeFieldNames("password", "accessKey").toString();
    }

    /**
     * @deprecated use getTestUrl
     */
    @Deprecated
    public static final String TEST_URL_FORMAT = "/#/test/%s/project/%s/";
}

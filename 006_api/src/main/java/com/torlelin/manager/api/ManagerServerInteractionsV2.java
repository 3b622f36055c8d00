/*
 * Sends the HTTP calls a test session makes to a remote reporting server: creating and updating a
 * test, uploading files, posting batches of test data items, and creating, reading and deleting
 * test transactions. Each operation checks the session, builds a new HTTP client with three-minute
 * timeouts, adds auth headers from getSecurityHeaders, runs the request and checks its status with
 * checkRequestResponse. Most operations then write the returned session cookies and last-used time
 * back into the TestSession through saveSessionHeaders, so later calls within five minutes can
 * reuse the cookie instead of the credentials. createTest must succeed before updateTest, the
 * test-level uploadContent and addTestData, since they need the test id it stores. Besides the
 * TestSession, the only shared state is the server version cached per URL by getReporterVersion.
 */
package com.torlelin.manager.api;

import com.torlelin.manager.api.utils.FileUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private; the cached server version and its URL are the only instance state, and both are
 * read and written only inside the synchronized getReporterVersion.
 */
class ManagerServerInteractionsV2 {
    private static Logger logger = LoggerFactory.getLogger(ManagerServerInteractionsV2.class);

    private static final String RESPONSE_LOG_MSG_FORMAT = "url:{}, time:{}ms, response:\n{}";
    private static final String EXECUTE_EXCEPTION_MSG_FORMAT = "url:{}, time:{}ms, exception:{}";

    /**
     * Both values are in milliseconds: 180 * 1000 = 180000 ms. The connection value bounds both
     * the wait for a pooled connection and the TCP connect, and the socket value bounds each wait
     * for data.
     */
    private static final int CONNECTION_TIMEOUT = 180 * 1000; // 3 min.
    private static final int SOCKET_TIMEOUT = 180 * 1000;

    /**
     * Server version in major.minor form as built by getReporterVersion, for lastReporterUrl; null
     * means not yet fetched for that URL.
     */
    private Double reporterVersion;
    private String lastReporterUrl;
    private static final String VERSION_PATTERN = "(\\d+)\\.(\\d+).(\\d+)";
    /**
     * 5 * 60 * 1000 = 300000 ms; a saved session cookie is sent only if the session was last used
     * less than this long ago.
     */
    private static final long REUSE_HTTP_SESSION_MAX_TIME = 5*60*1000;  // 5 minutes.

    /**
     * Compared against the major.minor value from getReporterVersion, so 11.006 stands for 11.6: a
     * server reporting "11.10.0" gives 11.010 and uses the project endpoint, while "11.5.2" gives
     * 11.005 and does not.
     */
    private static final double NEW_CREATE_TEST_URL_SINCE = 11.006;

    /**
     * A session is valid when it is non-null, its URL is not blank and haveCredentials is true.
     * With throwEx an invalid session throws IllegalArgumentException carrying the session's
     * toString; otherwise the method returns false.
     */
    public boolean isValidSession(TestSession testSession, boolean throwEx) {
        boolean result = testSession != null
                && StringUtils.isNotBlank(testSession.getUrl())
                && testSession.haveCredentials();
        if (!result && throwEx) {
            throw new IllegalArgumentException("Invalid testSession:\n" + testSession);
        }
        return result;
    }

    public boolean isValidSession(TestSession testSession) {
        return isValidSession(testSession, false);
    }

    /**
     * The && short-circuits, so getManagerTestId is never called on a null session. With throwEx a
     * bad session throws from isValidSession first, so the "No testId" message appears only for a
     * valid session whose test id is blank.
     */
    public boolean isValidSessionWithTest(TestSession testSession, boolean throwEx) {
        boolean result = isValidSession(testSession, throwEx) &&
                StringUtils.isNotBlank(testSession.getManagerTestId());
        if (!result && throwEx) {
            throw new IllegalArgumentException("No testId found in testSession:\n" + testSession);
        }
        return result;
    }

    public boolean isValidSessionWithTest(TestSession testSession) {
        return isValidSessionWithTest(testSession, false);
    }

    /**
     * Every call builds a separate client that the caller closes in try-with-resources, so no
     * connection is reused across requests. useSystemProperties makes the client honour the JVM's
     * standard proxy and SSL system properties.
     */
    CloseableHttpClient createHttpClient() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .useSystemProperties()
                .build();
    }

    private String checkUrl(String url) {
        return url.startsWith("http") ? url : "http://" + url;
    }

    /**
     * A null expected array means only 200 is accepted. On any other code the method logs and
     * throws UnexpectedStatusException with the request line, the expected codes and the actual
     * code. retrieveTestTransaction reads that actual code back to turn a 404 into null.
     */
    private void checkRequestResponse(HttpRequest request, HttpResponse response, int[] expected) throws IOException {
        logger.trace("{} >>> {}", request.getRequestLine(), response.getStatusLine());

        if (expected == null) {
            expected = new int[]{HttpStatus.SC_OK};
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (Arrays.stream(expected).noneMatch(e -> e == statusCode)) {
            HttpEntity entity = response.getEntity();
            // The body is read only on failure, and only for the error log; a caller that logged
            // it already has consumed it.
            String entityAsString = null;
            try {
                entityAsString = entity == null ? null : EntityUtils.toString(entity);
            } catch (IOException e) {
                logger.trace("Response body already read", e);
            }
            logger.error("Request [{}] failed, expected:{}, got:{}, respose:\n{}", request, expected, statusCode, entityAsString);
            throw new UnexpectedStatusException(request.getRequestLine(), expected, statusCode);
        }
    }

    private void checkRequestResponse(HttpRequest request, HttpResponse response) throws IOException {
        checkRequestResponse(request, response, null);
    }

    /**
     * The URL is compared null-safely, and a different URL clears the cache, so calls that
     * alternate between two servers refetch each time. Repeated calls with the same URL return the
     * cached value without a request. The method is synchronized, so concurrent callers cannot
     * interleave the reset and the fetch.
     */
    public synchronized Double getReporterVersion(String newReporterUrl) throws IOException {
        if (StringUtils.compare(newReporterUrl, lastReporterUrl) != 0) {
            reporterVersion = null;
            lastReporterUrl = newReporterUrl;
        }
        if (reporterVersion == null) {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                String url = checkUrl(newReporterUrl) + "/api/serverConfiguration";
                HttpGet get = new HttpGet(url);
                HttpResponse response = httpClient.execute(get);
                checkRequestResponse(get, response);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException(String.format("Cannot get version from server, status = %d",
                            response.getStatusLine().getStatusCode()));
                }
                ObjectMapper objectMapper = new ObjectMapper();
                // The body must be a JSON object with a "version" field. Without that field
                // node.get returns null and the next line throws NullPointerException.
                JsonNode node = objectMapper.readTree(EntityUtils.toString(response.getEntity(), "UTF-8"));
                String versionStr = node.get("version").asText();
                if (!versionStr.matches(VERSION_PATTERN)) {
                    throw new IOException(String.format("Cannot determine Reporter version, version = %s", versionStr));
                }
                // Only major and minor are kept, the minor as three digits, so "12.4.0" becomes
                // 12.004 and "11.10.0" 11.010, and the patch number is dropped.
                String[] parts = versionStr.split("\\.");
                reporterVersion = Double.parseDouble(parts[0] + "." + String.format("%03d", Integer.parseInt(parts[1])));
            }
        }
        return reporterVersion;
    }

    /**
     * Picks exactly one kind of authentication. A saved cookie is used when the session has one
     * that was used within the last five minutes. Otherwise a bearer token is used when the access
     * key is not blank. Failing both, Basic auth is sent with "username:password" Base64-encoded
     * as UTF-8, so user "a" with password "b" sends "Basic YTpi". The project header is added
     * after any of these whenever the session has a project.
     */
    private List<Header> getSecurityHeaders(TestSession testSession) {
        List<Header> result = new ArrayList<>();
        if (testSession.haveSession() && System.currentTimeMillis() - testSession.getLastTimeUsed() < REUSE_HTTP_SESSION_MAX_TIME) {
            result.add(new BasicHeader("Cookie", testSession.getSessionHeadersAsString()));
        } else {
            String accessKey = testSession.getAccessKey();
            if (StringUtils.isNotBlank(accessKey)) {
                result.add(new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessKey));
            } else {
                result.add(new BasicHeader(HttpHeaders.AUTHORIZATION,
                        "Basic " + Base64.getEncoder().encodeToString(
                                (testSession.getUsername() + ":" + testSession.getPassword()).
                                        getBytes(StandardCharsets.UTF_8))));
            }
        }
        if (testSession.haveProject()) {
            result.add(new BasicHeader("ReporterProject", testSession.getProject()));
        }
        return result;
    }

    /**
     * Only Set-Cookie values that start with TestSession.SESSION_HEADERS_PREFIX are kept. If the
     * response has none, the previously saved headers stay in place. The last-used time is
     * refreshed on every call, which restarts the five-minute reuse window in getSecurityHeaders.
     * Callers reach this only after checkRequestResponse passed, so only successful responses
     * refresh the session.
     */
    private void saveSessionHeaders(HttpResponse response, TestSession testSession) {
        synchronized (testSession) {
            final Header[] setCookie = response.getHeaders("Set-Cookie");
            List<Header> setCookieList = Arrays.stream(setCookie).filter(h -> h.getValue().startsWith(TestSession.SESSION_HEADERS_PREFIX)).collect(Collectors.toList());
            if (!setCookieList.isEmpty()) {
                testSession.setSessionHeaders(setCookieList);
            }
            testSession.updateLastTimeUsed();
        }
    }

    void createTest(TestSession testSession) throws IOException {
        String url = checkUrl(testSession.getUrl());
        try (CloseableHttpClient httpClient = createHttpClient()) {
            // getReporterVersion is called only when the session has a project. The project
            // endpoint is chosen when the server is at least 11.6, otherwise the plain
            // "/api/tests/json" endpoint is used.
            boolean useNewTestUrl = testSession.haveProject() && getReporterVersion(url) >= NEW_CREATE_TEST_URL_SINCE;
            String realUrl = url + "/api/tests/json" + (useNewTestUrl ? "/project" : "");

            Map<String, Object> test = new HashMap<>();
            test.put("name", testSession.getTestName());
            ObjectMapper objectMapper = new ObjectMapper();
            RequestBuilder requestBuilder = RequestBuilder.post(realUrl)
                    .setEntity(new StringEntity(objectMapper.writeValueAsString(test), ContentType.APPLICATION_JSON))
                    .setHeader(HttpHeaders.ACCEPT, "application/json");

            getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
            HttpUriRequest request = requestBuilder.build();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                checkRequestResponse(request, response);
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                // The project endpoint answers with a JSON object holding project, projectId and
                // testId. The plain endpoint answers with a bare JSON string such as "\"42\"",
                // whose quotes are stripped to leave the id 42.
                if (useNewTestUrl) {
                    JsonNode node = objectMapper.readTree(responseString);
                    // The session fields are set together under the session's lock so another
                    // thread never sees a new test id paired with an old project.
                    // saveSessionHeaders takes the same monitor again, which Java allows because
                    // the lock is reentrant.
                    synchronized (testSession) {
                        testSession.setProject(node.get("project").textValue());
                        testSession.setManagerProjectId(node.get("projectId").asText());
                        testSession.setManagerTestId(node.get("testId").asText());
                        saveSessionHeaders(response, testSession);
                    }
                } else {
                    synchronized (testSession) {
                        testSession.setManagerTestId(responseString.replace("\"", ""));
                        saveSessionHeaders(response, testSession);
                    }
                }
            }
        }
    }

    /**
     * Sends the given properties as a JSON object in a PUT to the session's test. The session must
     * already hold a test id, otherwise IllegalArgumentException is thrown before any request.
     */
    void updateTest(TestSession testSession, Map<?, ?> properties) throws IOException {
        isValidSessionWithTest(testSession, true);
        try (CloseableHttpClient httpClient = createHttpClient()) {
            String realUrl = checkUrl(testSession.getUrl()) + "/api/tests/json/" + testSession.getManagerTestId();
            ObjectMapper objectMapper = new ObjectMapper();
            RequestBuilder requestBuilder = RequestBuilder.put(realUrl)
                    .setEntity(new StringEntity(objectMapper.writeValueAsString(properties), ContentType.APPLICATION_JSON));
            getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
            HttpUriRequest request = requestBuilder.build();

            long start = System.currentTimeMillis();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                long end = System.currentTimeMillis();
                checkRequestResponse(request, response);
                saveSessionHeaders(response, testSession);
                logger.trace("url:{}, time:{}ms", realUrl, end - start);
            } catch (Exception e) {
                long end = System.currentTimeMillis();
                String msg = e.getMessage();
                msg = StringUtils.isBlank(msg) ? e.getClass().getName() : msg;
                logger.error(EXECUTE_EXCEPTION_MSG_FORMAT, realUrl, end - start, msg);
                throw e;
            }
        }
    }

    /**
     * Uploads a single multipart part named "file" to the session's test, with the file type's
     * toString as the last path segment. A FileContent is streamed from its file through FileBody,
     * and any other Content is wrapped in ContentAsContentBody. In both cases the part carries the
     * given name and a content type built from the file type's MIME string.
     */
    void uploadContent(TestSession testSession, ManagerFileType fileType, String name, String captionName, Content content) throws IOException {
        isValidSessionWithTest(testSession, true);
        try (CloseableHttpClient httpClient = createHttpClient()) {
            String realUrl = String.format("%s/api/tests/file/%s/%s",
                    checkUrl(testSession.getUrl()),
                    testSession.getManagerTestId(),
                    fileType);
            ContentType contentType = ContentType.create(fileType.getContentType());
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addPart("file", content instanceof FileContent ?
                            new FileBody(((FileContent) content).file, contentType, name) :
                            new ContentAsContentBody(name, content, contentType));
            RequestBuilder requestBuilder = RequestBuilder.put(realUrl)
                    .addParameter("captionName", captionName)
                    .setEntity(entityBuilder.build());
            getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
            HttpUriRequest request = requestBuilder.build();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                checkRequestResponse(request, response);
                saveSessionHeaders(response, testSession);
            }
        }
    }

    /**
     * Type token so Jackson reads the server's JSON array of numbers as a List of Long.
     */
    private static final TypeReference<List<Long>> LIST_LONG_REF = new TypeReference<List<Long>>() {
    };

    /**
     * Builds the payload first and only then opens a client, so a reflection failure while
     * building the payload throws before any request is made. The returned ids are the numbers
     * from the server's JSON array response.
     */
    List<Long> addTestData(TestSession testSession, List<TestDataItem> items) throws Exception {
        isValidSessionWithTest(testSession, true);

        try (CloseableHttpClient httpClient = createHttpClient()) {
            TestData testDataToSend = buildTestDataContent(items);
            return sendTestData(testSession, httpClient, testDataToSend);
        }
    }

    /**
     * The TestData is created with the full item count, and skipped items are simply not added to
     * it. For each kept item, the channel, entityId and originalTimestamp are copied only when
     * they are non-null, and data only when present. An attachment adds its bare file name to the
     * item, adds the file itself as binary content, and raises the file count by one and the total
     * size by the file's length. Files are added in the same order as their items.
     */
    TestData buildTestDataContent(List<TestDataItem> items) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        TestData testDataToSend = new TestData(items.size());
        for (TestDataItem item : items) {
            if (skipTestDataItem(item)) {
                continue;
            }

            Map<String, Object> itemToSend = new HashMap<>();

            for (String name : new String[]{"channel", "entityId", "originalTimestamp"}) {
                // getSimpleProperty reads the value through the item's public getter. A missing
                // getter surfaces as NoSuchMethodException to the caller of addTestData.
                Object value = BeanUtils.getSimpleProperty(item, name);
                if (value != null) {
                    itemToSend.put(name, value);
                }
            }

            if (item.getData() != null) {
                itemToSend.put("data", item.getData());
            }

            File file = item.getAttachment();
            if (file != null) {
                itemToSend.put("fileName", file.getName());
                testDataToSend.addFileBinary(file);
                testDataToSend.increaseFileCount(1);
                testDataToSend.increaseTotalFilesSize(file.length());
            }
            testDataToSend.addDataItem(itemToSend);
        }
        return testDataToSend;
    }

    /**
     * The items are serialized to JSON and added as a text part before the entity is built, so the
     * one multipart body carries the item list together with any attached files. The URL includes
     * the project id only when the session has one, giving /api/testdata/{projectId}/{testId} or
     * /api/testdata/{testId}. Unlike the other senders, this method does not save session headers.
     */
    private List<Long> sendTestData(TestSession testSession, CloseableHttpClient httpClient, TestData testData) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        String itemsToSendString = objectMapper.writeValueAsString(testData.getItems());
        testData.addTextEntity(itemsToSendString);
        String url = checkUrl(testSession.getUrl());
        if (testSession.getManagerProjectId() != null) {
            url = String.format("%s/api/testdata/%s/%s", url, testSession.getManagerProjectId(), testSession.getManagerTestId());
        } else {
            url = String.format("%s/api/testdata/%s", url, testSession.getManagerTestId());
        }
        RequestBuilder requestBuilder = RequestBuilder.post(url)
                .setEntity(testData.getEntityBuilder().build());
        getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
        HttpUriRequest request = requestBuilder.build();

        long start = System.currentTimeMillis();
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            long end = System.currentTimeMillis();
            checkRequestResponse(request, response);
            String entityAsString = EntityUtils.toString(response.getEntity());
            logger.trace("url:{}, itemCount:{}, fileCount:{}, filesSize:{}, time:{}ms, bodyContentLength:{}, response:{}",
                    url, testData.getSize(), testData.getFilesCount(), testData.getFilesSize(),
                    end - start, itemsToSendString.length(), entityAsString);
            // The response body must be a JSON array of numbers, for example "[7,8]" gives a list
            // of 7 and 8.
            return objectMapper.readValue(entityAsString, LIST_LONG_REF);
        } catch (Exception e) {
            long end = System.currentTimeMillis();
            String msg = e.getMessage();
            msg = StringUtils.isBlank(msg) ? e.getClass().getName() : msg;
            logger.error("url:{}, itemCount:{}, fileCount:{}, filesSize:{}, time:{}ms, bodyContentLength:{}, exception:{}",
                    url, testData.getSize(), testData.getFilesCount(), testData.getFilesSize(),
                    end - start, itemsToSendString.length(), msg);
            throw e;
        }
    }

    /**
     * Only STEP-channel items that carry data are inspected, and items on every other channel are
     * kept as they are. Screenshot records and base64 image strings are dropped with a warning.
     * Any other STEP data has long text values truncated in place by FileUtils, which changes the
     * caller's map.
     */
    private static boolean skipTestDataItem(@Nonnull TestDataItem item) {
        if (TestDataChannel.STEP.equals(item.getChannel())) {
            if (item.getData() != null) {
                Map<String, Object> data = item.getData();
                if (FileUtils.isScreenshotRecord(data)) {
                    logger.warn("skip screenshot record");
                    return true;
                } else if (FileUtils.isBase64ImageString(data)) {
                    logger.warn("skip screenshot record");
                    return true;
                } else {
                    FileUtils.truncateTextValueIfNeeded(data);
                }
            }
        }
        return false;
    }

    @Deprecated
    public Map<String, Object> addProjectKey() {
        return null;
    }

    /**
     * The body is read and logged at trace before the status check, so it appears in the log even
     * for a failed request. As a result checkRequestResponse cannot read it again and logs null
     * for the body. Returns the raw body, or null when the response has no entity.
     */
    private String sendPost(TestSession testSession, String realUrl, Object payload) throws IOException {
        try (CloseableHttpClient httpClient = createHttpClient()) {
            ObjectMapper objectMapper = new ObjectMapper();
            RequestBuilder requestBuilder = RequestBuilder.post(realUrl)
                    .setEntity(new StringEntity(objectMapper.writeValueAsString(payload), ContentType.APPLICATION_JSON))
                    .setHeader(HttpHeaders.ACCEPT, "application/json");
            getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
            HttpUriRequest request = requestBuilder.build();

            long start = System.currentTimeMillis();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                long end = System.currentTimeMillis();
                HttpEntity entity = response.getEntity();
                String entityAsString = entity == null ? null : EntityUtils.toString(entity);
                logger.trace(RESPONSE_LOG_MSG_FORMAT, realUrl, end - start, entityAsString);
                checkRequestResponse(request, response);
                saveSessionHeaders(response, testSession);
                return entityAsString;
            } catch (Exception e) {
                long end = System.currentTimeMillis();
                String msg = e.getMessage();
                msg = StringUtils.isBlank(msg) ? e.getClass().getName() : msg;
                logger.error(EXECUTE_EXCEPTION_MSG_FORMAT, realUrl, end - start, msg);
                throw e;
            }
        }
    }

    /**
     * Needs only a valid session, not a test. The project name is copied from the session, and the
     * test id is set only when present; a non-numeric id throws NumberFormatException. The server
     * must answer with a bare number, so a body of "17" returns 17, and a missing body fails in
     * Long.parseLong.
     */
    long createTestTransaction(TestSession testSession, TestTransaction testTransaction) throws IOException {
        isValidSession(testSession, true);
        testTransaction.setProjectName(testSession.getProject());
        String testId = testSession.getManagerTestId();
        if (!StringUtils.isEmpty(testId)) {
            testTransaction.setTestId(Long.parseLong(testId));
        }
        return Long.parseLong(sendPost(testSession, checkUrl(testSession.getUrl()) + "/api/testtx", testTransaction));
    }

    /**
     * Each entry of params becomes a query parameter on the GET. The status and body are logged at
     * trace before the status check, and only IOException is caught for the error log.
     */
    private String sendGet(TestSession testSession, String realUrl, Map<String, String> params) throws IOException {
        try (CloseableHttpClient httpClient = createHttpClient()) {
            RequestBuilder requestBuilder = RequestBuilder.get(realUrl);
            params.forEach(requestBuilder::addParameter);
            getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
            HttpUriRequest request = requestBuilder.build();

            long start = System.currentTimeMillis();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                long end = System.currentTimeMillis();
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String entityAsString = entity == null ? null : EntityUtils.toString(entity);
                logger.trace("url:{}, status:{}, time:{}ms, response:\n{}", realUrl, statusCode, end - start, entityAsString);
                checkRequestResponse(request, response);
                saveSessionHeaders(response, testSession);
                return entityAsString;
            } catch (IOException e) {
                long end = System.currentTimeMillis();
                String msg = e.getMessage();
                msg = StringUtils.isBlank(msg) ? e.getClass().getName() : msg;
                logger.error(EXECUTE_EXCEPTION_MSG_FORMAT, realUrl, end - start, msg);
                throw e;
            }
        }
    }

    /**
     * A 404 status means the transaction does not exist and returns null, while every other status
     * failure is rethrown. A successful body is mapped by Jackson onto TestTransaction.
     */
    TestTransaction retrieveTestTransaction(TestSession testSession, long id) throws IOException {
        isValidSession(testSession, true);
        try {
            String entityAsString = sendGet(testSession,
                    checkUrl(testSession.getUrl()) + "/api/testtx/" + id, Collections.emptyMap());
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(entityAsString, TestTransaction.class);
        } catch (UnexpectedStatusException e) {
            if (e.getGot() == HttpStatus.SC_NOT_FOUND) {
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Works like sendPost but with a DELETE that has no body, returning the raw response body or
     * null.
     */
    private String sendDelete(TestSession testSession, String realUrl) throws IOException {
        try (CloseableHttpClient httpClient = createHttpClient()) {
            RequestBuilder requestBuilder = RequestBuilder.delete(realUrl)
                    .setHeader(HttpHeaders.ACCEPT, "application/json");
            getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
            HttpUriRequest request = requestBuilder.build();

            long start = System.currentTimeMillis();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                long end = System.currentTimeMillis();
                HttpEntity entity = response.getEntity();
                String entityAsString = entity == null ? null : EntityUtils.toString(entity);
                logger.trace(RESPONSE_LOG_MSG_FORMAT, realUrl, end - start, entityAsString);
                checkRequestResponse(request, response);
                saveSessionHeaders(response, testSession);
                return entityAsString;
            } catch (Exception e) {
                long end = System.currentTimeMillis();
                String msg = e.getMessage();
                msg = StringUtils.isBlank(msg) ? e.getClass().getName() : msg;
                logger.error(EXECUTE_EXCEPTION_MSG_FORMAT, realUrl, end - start, msg);
                throw e;
            }
        }
    }

    void deleteTestTransaction(TestSession testSession, long id) throws IOException {
        isValidSession(testSession, true);
        sendDelete(testSession,
                checkUrl(testSession.getUrl()) + "/api/testtx/" + id);
    }

    /**
     * The id array is serialized by Jackson as a JSON array, so {3, 5} is posted as [3,5].
     */
    void deleteTestEntries(TestSession testSession, long[] ids) throws IOException {
        isValidSession(testSession, true);
        sendPost(testSession, checkUrl(testSession.getUrl()) + "/api/tests/delete", ids);
    }

    /**
     * usePut chooses PUT over POST, and contentName becomes the part's file name. Both callers in
     * this class pass POST and a null name. The body is logged at trace together with the content
     * length before the status check.
     */
    private String uploadContent(TestSession testSession, String realUrl, boolean usePut, String contentName, ContentType contentType, Content content) throws IOException {
        try (CloseableHttpClient httpClient = createHttpClient()) {
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addPart("file", content instanceof FileContent ?
                            new FileBody(((FileContent) content).file, contentType, contentName) :
                            new ContentAsContentBody(contentName, content, contentType));
            RequestBuilder requestBuilder = (usePut ? RequestBuilder.put(realUrl) : RequestBuilder.post(realUrl))
                    .setEntity(entityBuilder.build());
            getSecurityHeaders(testSession).forEach(requestBuilder::addHeader);
            HttpUriRequest request = requestBuilder.build();

            long start = System.currentTimeMillis();
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                long end = System.currentTimeMillis();
                HttpEntity entity = response.getEntity();
                String entityAsString = entity == null ? null : EntityUtils.toString(entity);
                logger.trace("url:{}, size:{}, time:{}ms, response:\n{}", realUrl, content.getContentLength(), end - start, entityAsString);
                checkRequestResponse(request, response);
                saveSessionHeaders(response, testSession);
                return entityAsString;
            } catch (Exception e) {
                long end = System.currentTimeMillis();
                String msg = e.getMessage();
                msg = StringUtils.isBlank(msg) ? e.getClass().getName() : msg;
                logger.error(EXECUTE_EXCEPTION_MSG_FORMAT, realUrl, end - start, msg);
                throw e;
            }
        }
    }

    /**
     * Posts the file as an application/octet-stream part to the transaction's video endpoint and
     * returns the server's raw reply.
     */
    String uploadVideoToTestTransaction(TestSession testSession, long id, File file) throws IOException {
        isValidSession(testSession, true);
        return uploadContent(testSession,
                checkUrl(testSession.getUrl()) + "/api/testtx/" + id + "/video",
                false,
                null,
                ContentType.APPLICATION_OCTET_STREAM,
                new FileContent(file));
    }

    /**
     * The content type is looked up among HttpCore's predefined types by the file type's MIME
     * string, and the file type's toString forms the last path segment.
     */
    String uploadFileToTestTransaction(TestSession testSession, long id, ManagerFileType fileType, File file) throws IOException {
        isValidSession(testSession, true);

        return uploadContent(testSession,
                checkUrl(testSession.getUrl()) + "/api/testtx/" + id + "/file/" + fileType,
                false,
                null,
                ContentType.getByMimeType(fileType.getContentType()),
                new FileContent(file));
    }

    /**
     * Type token so Jackson reads the server's JSON array as a List of String.
     */
    private static final TypeReference<List<String>> LIST_STRING_REF = new TypeReference<List<String>>() {
    };

    /**
     * Sends containing, skip and limit as query parameters, with the numbers turned into decimal
     * strings; for example skip 20 and limit 10 send "20" and "10". The reply must be a JSON array
     * of strings.
     */
    List<String> getTestTransactionNames(TestSession testSession, String containing, int skip, int limit) throws IOException {
        isValidSession(testSession, true);
        Map<String, String> params = new HashMap<>();
        params.put("containing", containing);
        params.put("skip", "" + skip);
        params.put("limit", "" + limit);
        String entityAsString = sendGet(testSession,
                checkUrl(testSession.getUrl()) + "/api/testtx/names", params);
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(entityAsString, LIST_STRING_REF);
    }
}

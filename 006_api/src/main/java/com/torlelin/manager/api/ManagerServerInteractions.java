package com.torlelin.manager.api;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerServerInteractions {
    private static Logger log = LoggerFactory.getLogger(ManagerServerInteractions.class);
    /**
     * Thirty seconds in milliseconds, the unit RequestConfig expects for all three timeouts set in
     * uploadFileToManagerServer.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    private static final String apiPath = "/api/tests";

    /**
     * matches() requires the whole string to fit, so a value such as "11.6.2-SNAPSHOT" is rejected
     * and getReporterVersion throws IOException.
     */
    private static final String VERSION_PATTERN = "(\\d+)\\.(\\d+).(\\d+)";
    /**
     * Compared against the encoded form produced by getReporterVersion: "11.5.9" gives 11.005,
     * which is below this threshold and keeps the old URL, while "12.0.0" gives 12.000 and
     * switches to the project URL.
     */
    private static final double NEW_TEST_URL_SINCE = 11.006d; // use new url endpoint since reporter version 11.6

    /**
     * Null until the first successful lookup and then kept for the life of the class, so the first
     * server's answer is used for every later URL; volatile makes the value written inside the
     * synchronized method visible to other threads.
     */
    private static volatile Double reporterVersion;

    /**
     * Access-key overload: user, password and project are null, so only a Bearer header can be
     * sent.
     */
    public static void uploadFileToManagerServer(File file, String managerServerUrl, String managerTestId,
                                                 ManagerFileType fileType, String accessKey) throws IOException {
        uploadFileToManagerServer(file, managerServerUrl, managerTestId, fileType, null, null, null, accessKey);
    }

    public static void uploadFileToManagerServer(File file, String managerServerUrl, String managerTestId,
                                                 ManagerFileType fileType, String user, String password, String project) throws IOException {
        uploadFileToManagerServer(file, managerServerUrl, managerTestId, fileType, user, password, project, null);
    }

    /**
     * The multipart PUT goes to <base>/api/tests/file/<testId>/<fileType>, with fileType in its
     * string form. Every exception raised inside the try, including one from closing the client,
     * is rethrown as a RuntimeException, so the declared IOException does not reach callers from
     * that block.
     */
    public static void uploadFileToManagerServer(File file, String managerServerUrl, String managerTestId,
                                                 ManagerFileType fileType, String user, String password, String project,
                                                 String accessKey) throws IOException {
        if (managerServerUrl == null || managerServerUrl.trim().isEmpty()) {
            throw new RuntimeException("url is not provided");
        }

        managerServerUrl = managerServerUrl.startsWith("http") ? managerServerUrl : "http://" + managerServerUrl;

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(CONNECTION_TIMEOUT)
                    .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                    .setSocketTimeout(CONNECTION_TIMEOUT).build();

            String url = managerServerUrl + apiPath + "/file/" + managerTestId + "/" + fileType;

            log.debug("Sending PUT request to reporter: {}", url);
            HttpPut put = new HttpPut(url);
            put.setConfig(requestConfig);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The part is named "file" and carries the file's own name and the content type
            // supplied by the file type; the file is read from disk only when the request is
            // executed, so a missing file fails inside the try.
            builder.addBinaryBody("file", file, ContentType.create(fileType.getContentType()), file.getName()); // Add file

            HttpEntity entity = builder.build();
            // setHeaders replaces every header already on the request with the authentication set,
            // which may be empty when no credentials are given.
            put.setHeaders(getAuthenticationHeaders(user, password, project, accessKey));
            put.setEntity(entity);
            HttpResponse response = httpClient.execute(put);
            // A 401 or 404 only prints a hint here; the upload still returns normally.
            notifyIfResponseFailed(response);
        } catch (Exception e) {
            throw new RuntimeException("Failure in uploadFileToManagerServer " + e.getMessage(), e);
        }
    }


    /**
     * User/password overload: accessKey is null, so Basic authentication is used when both user
     * and password are non-blank.
     */
    public static String updateTest(String managerTestId, Map<?, ?> props, String managerServerUrl, String user,
                                    String password, String project) throws IOException {
        return updateTest(managerTestId, props, managerServerUrl, user, password, project, null);
    }

    public static String updateTest(String managerTestId, Map<?, ?> props, String managerServerUrl,
                                    String accessKey) throws IOException {
        return updateTest(managerTestId, props, managerServerUrl, null, null, null, accessKey);
    }


    /**
     * Function updates test metadata in Manager server
     *
     * @param managerTestId    The testID we want to update
     * @param props            Properties to set on the test
     * @param managerServerUrl Manager server url
     * @param user             Manager username
     * @param password         Manager password
     * @param project          Manager project
     * @param accessKey        Manager access key
     * @return the server response without quotes
     */
    public static String updateTest(String managerTestId, Map<?, ?> props, String managerServerUrl,
                                    String user, String password, String project, String accessKey) throws IOException {
        if (managerServerUrl == null || managerServerUrl.trim().isEmpty()) {
            throw new RuntimeException("url is not provided");
        }

        // Each value is sent as a JSON string, so numbers and booleans arrive quoted (see
        // buildJson).
        String jsonString = buildJson(props);
        managerServerUrl = managerServerUrl.startsWith("http") ? managerServerUrl : "http://" + managerServerUrl;

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Metadata is replaced through <base>/api/tests/json/<testId>.
            String url = managerServerUrl + apiPath + "/json/" + managerTestId;

            log.debug("Sending PUT request to reporter: {}", url);
            HttpPut put = new HttpPut(url);
            StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
            entity.setContentType("application/json;charset=UTF-8");
            entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
            // Authentication headers must be set before Accept, because setHeaders would wipe a
            // header added earlier.
            put.setHeaders(getAuthenticationHeaders(user, password, project, accessKey));
            put.setHeader("Accept", "application/json");
            put.setEntity(entity);

            HttpResponse response = httpClient.execute(put);
            notifyIfResponseFailed(response);

            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Every double quote is removed, so a body of "\"ok\"" is returned as ok.
            return responseString.replace("\"", "");
        }
    }


    /**
     * Function creates a new test in manager server, with optional metadata
     *
     * @param props            MUST contain "name"
     * @param managerServerUrl Manager server url
     * @param user             Manager username
     * @param password         Manager password
     * @param project          Manager project
     * @return the server response
     * @throws IOException
     */
    public static String createNewTest(Map<?, ?> props, String managerServerUrl, String user, String password, String project)
            throws IOException, RuntimeException {
        // The access key is null here, so authentication falls back to Basic with the project
        // header.
        return createNewTest(props, managerServerUrl, user, password, project, null);
    }

    /**
     * Function creates a new test in manager server, with optional metadata
     *
     * @param props            MUST contain "name"
     * @param managerServerUrl Manager server url
     * @param accessKey        Manager access key
     * @return the server response
     * @throws IOException
     */
    public static String createNewTest(Map<?, ?> props, String managerServerUrl, String accessKey)
            throws IOException, RuntimeException {
        return createNewTest(props, managerServerUrl, null, null, null, accessKey);
    }

    /**
     * Function creates a new test in manager server, with optional metadata
     *
     * @param props            MUST contain "name"
     * @param managerServerUrl Manager server url
     * @param user             Manager username
     * @param password         Manager password
     * @param project          Manager project
     * @param accessKey        Manager access key
     * @return the server response
     * @throws IOException
     */
    public static String createNewTest(Map<?, ?> props, String managerServerUrl, String user, String password, String project,
                                       String accessKey) throws IOException, RuntimeException {
        if (managerServerUrl == null || managerServerUrl.trim().isEmpty()) {
            throw new RuntimeException("url is not provided");
        }

        // props must be non-null; the "name" key is checked as given, so an Integer or other
        // non-String key with that text does not count.
        if (!props.containsKey("name")) {
            throw new RuntimeException("props must contain test name");
        }

        // All entries of props are sent, not only the name, and go through sendJsonToManagerServer
        // so the project-aware endpoint choice applies.
        String jsonStrToServer = buildJson(props);
        return sendJsonToManagerServer(jsonStrToServer, managerServerUrl, user, password, project, accessKey);
    }

    /**
     * Function creates a new test in manager server
     *
     * @param testName         Name of new test
     * @param managerServerUrl Manager server url
     * @param user             Manager username
     * @param password         Manager password
     * @param project          Manager project
     * @return the server response
     * @throws IOException
     */
    public static String createNewTest(String testName, String managerServerUrl, String user, String password, String project)
            throws IOException, RuntimeException {
        return createNewTest(testName, managerServerUrl, user, password, project, null);
    }

    /**
     * Function creates a new test in manager server
     *
     * @param testName         Name of new test
     * @param managerServerUrl Manager server url
     * @param accessKey        Manager access key
     * @return the server response
     * @throws IOException
     */
    public static String createNewTest(String testName, String managerServerUrl, String accessKey)
            throws IOException, RuntimeException {
        return createNewTest(testName, managerServerUrl, null, null, null, accessKey);
    }

    /**
     * Function creates a new test in manager server
     *
     * @param testName         Name of new test
     * @param managerServerUrl Manager server url
     * @param user             Manager username
     * @param password         Manager password
     * @param project          Manager project name
     * @param accessKey        Manager access key
     * @return the server response
     * @throws IOException
     */
    public static String createNewTest(String testName, String managerServerUrl,
                                       String user, String password, String project, String accessKey) throws IOException, RuntimeException {

        if (managerServerUrl == null || managerServerUrl.trim().isEmpty()) {
            throw new RuntimeException("url is not provided");
        }

        // A blank name is rejected before any network call, including the version lookup.
        if (testName == null || testName.trim().isEmpty()) {
            throw new RuntimeException("test has no name");
        }

        // Only the name is sent; no other metadata is included in this variant.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("name", testName);
        return sendJsonToManagerServer(jsonObj.toString(), managerServerUrl, user, password, project, accessKey);
    }

    /**
     * Fetches <url>/api/serverConfiguration once and caches the encoded version. A failure leaves
     * the cache null, so the next call tries again. The method is synchronized, so while one
     * lookup runs, every other caller waits on the class lock.
     */
    private static synchronized Double getReporterVersion(String managerUrl) throws IOException {
        if (reporterVersion == null) {
            String url = managerUrl + (managerUrl.endsWith("/") ? "" : "/") + "api/serverConfiguration";
            // Only the connect timeout is set here; no socket timeout is configured.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build();
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
                HttpGet get = new HttpGet(url);
                HttpResponse response = httpClient.execute(get);
                // Any status other than 200, including other 2xx codes, aborts the lookup.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException(String.format("Cannot get version from server, status = %d", response.getStatusLine().getStatusCode()));
                }

                // The body must be a JSON object with a string "version"; org.json throws
                // JSONException when that key is missing or not a string.
                JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                String versionStr = json.getString("version");
                if (!versionStr.matches(VERSION_PATTERN)) {
                    throw new IOException(String.format("Cannot determine Reporter version, version = %s", versionStr));
                }

                String[] parts = versionStr.split("\\.");
                // Only major and minor count, the minor as three digits, so "11.6.2" becomes 11.006
                // and "11.10.0" 11.010, and is compared against NEW_TEST_URL_SINCE. Assigned inside
                // the synchronized method, so concurrent first callers make one request.
                reporterVersion = Double.parseDouble(parts[0] + "." + String.format("%03d", Integer.parseInt(parts[1])));
            }
        }

        return reporterVersion;
    }

    /**
     * Uses Reporter project (if specified), and initialize {@link TestSession} with relevant info
     *
     * @param testSession
     * @return the test id when a project is used on a newer reporter, the server response otherwise
     * @throws IOException
     * @throws RuntimeException
     */
    public static String createNewTest(TestSession testSession) throws IOException, RuntimeException {
        // Same blank test that sendJsonToManagerServer applies to the project, so both reach the
        // same endpoint decision.
        boolean haveProject = testSession.getProject() != null && !testSession.getProject().trim().isEmpty();
        log.info("sending create test request to manager server");
        // The project path inside this call has already fetched and cached the reporter version,
        // so the check below sends no new request.
        String serverResponse = createNewTest(testSession.getTestName(), testSession.getUrl(),
                testSession.getUsername(), testSession.getPassword(), testSession.getProject(), testSession.getAccessKey());
        log.info("testSession project: {}, serverResponse: {}", testSession.getProject(), serverResponse);
        // Only in this case is the server response a JSON object rather than a quoted id.
        if (haveProject && getReporterVersion(testSession.getUrl()) >= NEW_TEST_URL_SINCE) {
            JSONObject json = new JSONObject(serverResponse);
            // The session's project is overwritten with the value the server returns.
            testSession.setProject(json.getString("project"));
            // Concatenating with "" turns a numeric id into text, e.g. 42 becomes "42".
            testSession.setManagerTestId(json.get("testId") + "");
            return testSession.getManagerTestId();
        } else {
            // On the old endpoint the manager test id is not stored on the session; the caller
            // receives the bare id string instead.
            return serverResponse;
        }
    }


    /**
     * Posts a test JSON and returns either the raw JSON reply (project endpoint) or the reply with
     * quotes removed. When a project is given, the reporter version lookup happens before the
     * POST, so a server that cannot report its version fails test creation with IOException.
     */
    private static String sendJsonToManagerServer(String jsonStrToServer, String managerServerUrl, String user,
                                                  String password, String project, String accessKey) throws IOException {
        if (managerServerUrl == null || managerServerUrl.trim().isEmpty()) {
            throw new RuntimeException("manager url is not found");
        }

        String checkedUrl = managerServerUrl.startsWith("http") ? managerServerUrl : "http://" + managerServerUrl;
        // Only the connect timeout is limited; a slow response is not cut off by this config.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).build();

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
            boolean haveProject = project != null && !project.trim().isEmpty();
            boolean useNewTestUrl = haveProject && getReporterVersion(checkedUrl) >= NEW_TEST_URL_SINCE;
            String url = checkedUrl + apiPath + "/json" + (useNewTestUrl ? "/project" : "");
            log.debug("Sending POST request to reporter: {}", url);
            HttpPost post = new HttpPost(url);
            StringEntity postString = new StringEntity(jsonStrToServer, ContentType.APPLICATION_JSON);
            post.setHeaders(getAuthenticationHeaders(user, password, project, accessKey));
            post.setHeader("Accept", "application/json");
            post.setEntity(postString);
            HttpResponse response = httpClient.execute(post);
            // Prints hints for 401 or 404 first, then the check below turns any non-2xx status
            // into an exception.
            notifyIfResponseFailed(response);

            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Integer division groups status codes by hundred: 201 gives 2 and passes, 404 gives 4
            // and throws with the response body in the message.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new IOException("Server answered " + response.getStatusLine() + ": " + responseString);
            }
            // The project endpoint reply is kept intact because createNewTest(TestSession) parses
            // "project" and "testId" from it.
            return useNewTestUrl ? responseString : responseString.replace("\"", ""); // Return the testID only
        }
    }

    private static String getEncodedCredentials(String user, String password) {
        // A null user or password becomes the text "null" here; getAuthenticationHeaders calls
        // this only when both are non-blank.
        String authStr = user + ":" + password;
        String authEncoded = null;
        try {
            authEncoded = Base64.encodeBase64String(authStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // leave authEncoded null
        }
        return authEncoded;
    }

    /**
     * Builds the header set used by every request: an access key wins over user and password, and
     * with no usable credentials the array is empty and the request is sent unauthenticated.
     */
    private static Header[] getAuthenticationHeaders(String user, String password, String project, String accessKey) {
        List<Header> result = new ArrayList<>();
        if (accessKey != null && !accessKey.trim().isEmpty()) {
            result.add(new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessKey));
        } else if (user != null && !user.trim().isEmpty() && password != null && !password.trim().isEmpty()) {
            result.add(new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + getEncodedCredentials(user, password)));
            // The project header is only attached together with Basic authentication, never with a
            // Bearer access key.
            if (project != null && !project.trim().isEmpty()) {
                result.add(new BasicHeader("ReporterProject", project));
            }
        }
        return castArrayListToArray(result);
    }

    /**
     * Returns a new array of fresh BasicHeader copies with the same name and value, in list order.
     */
    private static Header[] castArrayListToArray(List<Header> list) {
        Header[] result = new Header[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = new BasicHeader(list.get(i).getName(), list.get(i).getValue());
        }
        return result;
    }

    /**
     * Keys and values pass through String.valueOf, so a null value is sent as the string "null"
     * and 5 as "5". Two keys with the same text, such as 1 and "1", end up as one JSON entry
     * holding the value put last.
     */
    private static String buildJson(Map<?, ?> props) {
        JSONObject json = new JSONObject();
        for (Object key : props.keySet())
            json.put(String.valueOf(key), String.valueOf(props.get(key)));
        return json.toString();
    }

    /**
     * Only reports problems: it never throws, so callers that need failure handling must check the
     * status themselves.
     */
    private static void notifyIfResponseFailed(HttpResponse response) {
        if (response == null) {
            return;
        }

        // Stays -1 if the status line cannot be read, which falls through to the default branch.
        int statusCode = -1;
        try {
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            log.debug("failed to parse response code", e);
        }

        // Only 200 counts as silent success; 201 and every other code not listed are logged at
        // debug level.
        switch (statusCode) {
            case HttpStatus.SC_OK:
                // all ok, do nothing
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                System.out.println("[REPORTER] Request to server was rejected: " + statusCode);
                System.out.println("[REPORTER] Make sure you use the correct username\\password\\project\\access key");
                break;
            case HttpStatus.SC_NOT_FOUND:
                System.out.println("[REPORTER] Request to server was rejected: " + statusCode);
                System.out.println("[REPORTER] Make sure the url to the server is correct");
                break;
            default:
                log.debug("Unhandled response: {}", statusCode);
                break;
        }
    }

    public static void addProjectProperty(String propertyName, String serverUrl,
                                          String user, String password,
                                          String project, String accessKey) throws Exception {
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            throw new RuntimeException("url is not provided");
        }

        serverUrl = serverUrl.startsWith("http") ? serverUrl : "http://" + serverUrl;

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Property keys are registered at <base>/api/keys, outside the /api/tests path.
            HttpPost request = new HttpPost(serverUrl + "/api/keys");

            // Defines a string-typed property with the given name, serialized through buildJson.
            Map<String, String> propertyDefinition = new HashMap<>();
            propertyDefinition.put("name", propertyName);
            propertyDefinition.put("type", "STRING");

            request.setHeader("Accept", "application/json");
            StringEntity stringEntity = new StringEntity(buildJson(propertyDefinition), ContentType.APPLICATION_JSON);
            request.setEntity(stringEntity);
            request.setHeaders(getAuthenticationHeaders(user, password, project, accessKey));

            HttpResponse response = httpClient.execute(request);
            notifyIfResponseFailed(response);

            // The reply must be a JSON object; a non-JSON body makes the JSONObject constructor
            // throw.
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            if (json.has("error")) {
                // A key that already exists is treated as success, so the call can be repeated for
                // the same name; any other error is raised with the server's "message" text.
                if (json.has("exception") && json.getString("exception").equals("javax.persistence.EntityExistsException")) {
                    // property already exists, just continue
                } else {
                    throw new RuntimeException((String) json.get("message"));
                }
            }
        }
    }

}

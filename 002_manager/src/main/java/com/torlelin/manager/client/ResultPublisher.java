/*
 * Reports a finished test to a manager server over HTTP, and keeps a local copy when the server
 * can't be reached. publishResult takes the per-test data from PManager and fills in name,
 * package, status, duration and cause. It then merges values from each report folder's
 * test.properties or report.xml, plus build-, job- and run-related system properties and
 * environment variables, and creates or updates the test as JSON. Once it has a test id, it
 * uploads output, stack trace, zipped report folders and log files as separate multipart PUTs, all
 * sharing the same URL, auth-header and status-check helpers. If the JSON call fails,
 * saveOfflineFolder writes everything under the working directory instead, while monitorOutput and
 * collectOutput wrap the standard streams around one thread-keyed buffer map.
 */
package com.torlelin.manager.client;

import com.torlelin.manager.api.utils.ZipUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResultPublisher {
    /**
     * Null until monitorOutput first runs, so it also serves as the flag that stops the stream
     * wrappers from being installed twice.
     */
    private static HackedPrintStream streamsOut = null;
    private static HackedPrintStream streamsErr = null;
    /**
     * Thread-keyed output buffers given to both stream wrappers; collectOutput removes the calling
     * thread's entry, so each buffer is handed out only once.
     */
    private static HashMap<Thread, StringBuffer> loggerStreams = new HashMap<Thread, StringBuffer>();
    /**
     * Path prefix placed after the server URL for every request, e.g. base URL plus
     * /api/tests/json.
     */
    private static final String apiPath = "/api/tests";

    /**
     * Static synchronized, so publishes from different threads run one at a time and also block
     * monitorOutput and collectOutput, which hold the same class lock. A null testId means the
     * test is created first; otherwise the existing test is updated. Failures are printed to
     * stderr or as stack traces, never thrown to the caller.
     */
    public static synchronized void publishResult(String testId, String testName, String testClassPackageName,
                                                  String output, boolean status, String trace,
                                                  String cause, boolean isAssert, long duration) {
        // props, folders and files are this object's own collections, so the puts below change it
        // in place.
        ThreadTestData ttd = PManager.getInstance().remove();
        LinkedHashMap<String, String> props = ttd.properties;
        LinkedHashSet<File> folders = ttd.reportFolders;
        LinkedHashSet<File> files = ttd.logFiles;

        // Only the text false, in any case, stops publishing; a missing publish key still
        // publishes.
        if ("false".equalsIgnoreCase(props.get("publish"))) {
            return;
        }

		String user = PManager.getInstance().getManagerUser();
		String project= PManager.getInstance().getManagerProject();
		String password = PManager.getInstance().getManagerPassword();
		String managerUrl = PManager.getInstance().getManagerUrl();
		
        // Checked before the temp directory is created, so this early return leaves nothing to
        // clean up.
        if (managerUrl == null) {
            System.err.println("Unable to publish test result. Please set manager.url system property");
            return;
        }
		File tmpDir = null;
        try {
            tmpDir = createTempDirectory();
            // Values the caller already put in props win for name, package, assert and cause; the
            // arguments only fill the gaps.
            if (!props.containsKey("name")) {
                props.put("name", testName); //function+param
            }

            if (!props.containsKey("package")) {
                props.put("package", testClassPackageName); //of the real test
            }

            // A test.status property overrides the boolean outcome, e.g. test.status=skipped sends
            // status=skipped even when status is true. Duration is overwritten by the argument in
            // every case.
            if (!props.containsKey("test.status")) {
                if (status) {
                    props.put("status", "pass");
                } else {
                    props.put("status", "fail");
                }
            } else {
                props.put("status", props.get("test.status"));
            }
            props.put("duration", Long.toString(duration));

            if (!props.containsKey("assert")) {
                props.put("assert", Boolean.toString(isAssert));
            }

            // A null or empty cause adds no key at all, so the JSON then carries no cause field.
            if (!props.containsKey("cause")) {
                if (cause != null && !cause.isEmpty()) {
                    props.put("cause", cause);
                }
            }

            // Each folder contributes its test.properties or, only when that file is absent, its
            // report.xml. A read or parse error in one folder is printed and the other folders
            // still run. Values loaded here overwrite anything set above, including status.
            if (folders != null) {
                for (File f : folders) {
                    if (f.exists() && f.isDirectory()) {
                        try {
                            File propFile = new File(f, "test.properties");
                            if (propFile.exists()) {
                                Properties testProp = new Properties();
                                try (FileReader fr = new FileReader(propFile)) {
                                    testProp.load(fr);
                                }
                                for (Object key : testProp.keySet()) {
                                    props.put(String.valueOf(key), (String) testProp.get(key));
                                }
                            } else {
                                File reportXml = new File(f, "report.xml");
                                if (reportXml.exists()) {
                                    SAXParserFactory factory = SAXParserFactory.newInstance();
                                    // Do not resolve external entities or DTDs in the report file
                                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                    SAXParser saxParser = factory.newSAXParser();
                                    // Collects each element's text and maps seven known element
                                    // names to device.* keys; other elements are ignored.
                                    saxParser.parse(reportXml, new DefaultHandler() {
                                        String currentNode = null;
                                        StringBuffer buf = null;

                                        public void startElement(String uri, String localName,
                                                                 String qName,
                                                                 Attributes attributes) throws SAXException {
                                            // A fresh buffer for each start tag, so the text of an
                                            // earlier sibling never carries over into the next
                                            // one.
                                            currentNode = qName;
                                            buf = new StringBuffer();
                                        }

                                        public void endElement(String uri, String localName,
                                                               String qName)
                                                throws SAXException {
                                            // Empty text is skipped. currentNode is cleared after
                                            // every end tag, so when a parent's end tag follows a
                                            // child's, the parent is skipped even if it had direct
                                            // text.
                                            if (currentNode != null && buf != null &&
                                                    !buf.toString().isEmpty()) {
                                                switch (currentNode) {
                                                    case "device_name":
                                                        props.put("device.name", buf.toString());
                                                        break;
                                                    case "manufacture":
                                                        props.put("device.manufacture", buf.toString());
                                                        break;
                                                    case "model":
                                                        props.put("device.model", buf.toString());
                                                        break;
                                                    case "os":
                                                        props.put("device.os", buf.toString());
                                                        break;
                                                    case "serial_number":
                                                        props.put("device.serialNumber", buf.toString());
                                                        break;
                                                    case "version":
                                                        props.put("device.version",  buf.toString());
                                                        // Keeps the part before the first dot, e.g. 12.4.1
                                                        // becomes 12.x; a value without dots, such as 12,
                                                        // also becomes 12.x.
                                                        props.put("device.majorVersion",  buf.toString().split("\\.")[0] + ".x");
                                                        break;
                                                    case "screen_size":
                                                        props.put("device.screenSize", buf.toString());
                                                        // Adds a size class next to the raw value, computed
                                                        // as worked through in getScreenSize.
                                                        props.put("device.screen", getScreenSize(buf.toString()));
                                                        break;

                                                }
                                            }
                                            currentNode = null;
                                        }

                                        public void characters(char ch[], int start, int length) throws SAXException {
                                            buf.append(ch, start, length);
                                        }

                                    });

                                }
                            }
                        } catch (Exception e) {
                            System.err.println("Fail to read: " + f.getAbsolutePath() + ": " + e.getMessage());
                        }
                    }
                }
            }

            // Because && binds tighter than ||, keys containing build are copied even when they
            // start with java., while job and run keys are copied only when they don't. For
            // example, java.runtime.name is skipped but BUILD_NUMBER passes; matching ignores
            // case.
            for (Object key : System.getProperties().keySet()) {
                String lowerCaseKey = String.valueOf(key).toLowerCase();
                if (lowerCaseKey.contains("build") || lowerCaseKey.contains("job")
                        && !lowerCaseKey.startsWith("java.") || lowerCaseKey.contains("run")
                        && !lowerCaseKey.startsWith("java.")) {
                    props.put(String.valueOf(key), System.getProperty(String.valueOf(key)));
                }
            }

            // Environment variables match the same words with no java. exclusion and are put last,
            // so they overwrite a folder value or system property with the same name.
            for (String key : System.getenv().keySet()) {
                String lowerCaseKey = key.toLowerCase();
                if (lowerCaseKey.contains("build") || lowerCaseKey.contains("job")
                        || lowerCaseKey.contains("run")) {
                    props.put(key, System.getenv(key));
                }
            }

            // The JSON call must succeed before any upload, because every upload URL contains the
            // test id.
            try {
                if (testId == null) {
                    String json = buildJSon(props);
                    // The server's reply with its quotes stripped becomes the id, e.g. a body of
                    // "42" gives 42.
                    testId = sendJsonToManagerServer(json, managerUrl, user, password, project);
                    System.out.println("Test created successfully with id " + testId);
                } else {
                    updateTest(testId, props, managerUrl,user, password, project);
                }
            } catch (Exception e) {
                System.err.println("Error sending JSON to server: " + e.getMessage());
                e.printStackTrace();
                // On failure the offline copy receives everything, and the return skips all
                // uploads; the finally block still deletes tmpDir.
                saveOfflineFolder(testId, props, output, trace, folders, files);
                return;
            }

            // Output and trace are written into the temp directory only so they can be sent as
            // files. Each upload failure is printed and the next upload still runs.
            if (output != null && !output.isEmpty()) {
                File outFile = new File(tmpDir, "out.txt");
                FileUtils.writeStringToFile(outFile, output);
                try {
                    uploadFileToManagerServer(outFile, managerUrl, testId, ManagerFileType.text, user, password, project);
                    System.out.println("Text file has been upload successfully to server");
                } catch (IOException e) {
                    System.err.println("Error sending text file to server. path=" + outFile.getAbsolutePath() + " error=" + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (trace != null && !trace.isEmpty()) {
                File traceFile = new File(tmpDir, "trace.txt");
                FileUtils.writeStringToFile(traceFile, trace);
                try {
                    uploadFileToManagerServer(traceFile, managerUrl, testId, ManagerFileType.stacktrace,  user, password, project);
                    System.out.println("Stacktrace file has been upload successfully to server");
                } catch (IOException e) {
                    System.err.println("Error sending stacktrace file to server. path=" + traceFile.getAbsolutePath() + " error=" + e.getMessage());
                    e.printStackTrace();
                }
            }

            // index stays 0, so each folder is zipped to the same 0.zip name; each upload finishes
            // before the next zip replaces the file.
            int index = 0;
            if (folders != null) {
                for (File f : folders) {
                    File targetFile = new File(tmpDir, index + ".zip");
                    ZipUtils.zipFolder(f, targetFile);
                    try {
                        uploadFileToManagerServer(targetFile, managerUrl, testId,  ManagerFileType.zip,  user, password, project);
                        System.out.println("ZIP file has been upload successfully to server");
                    } catch (IOException e) {
                        System.err.println("Error sending ZIP file to server. path=" + f.getAbsolutePath() + " error=" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            if (files != null) {
                for (File f : files) {
                    // Log files that no longer exist are skipped without a message.
                    if (f.exists()) {
                        try {
                            uploadFileToManagerServer(f, managerUrl, testId, ManagerFileType.log, user, password, project);
                            System.out.println("Log file has been upload successfully to server");
                        } catch (IOException e) {
                            System.err.println("Error sending log file to server. path=" + f.getAbsolutePath() + " error=" + e.getMessage());
                        }
                    }
                }
            }


        } catch (Exception e) {
            // Any other error, such as a failed temp directory creation or zip, is only printed.
            e.printStackTrace();
        } finally {
			// Runs on every path once tmpDir was created; a failed delete is ignored.
			if (tmpDir != null && tmpDir.exists() && tmpDir.isDirectory()) {
				try {
					FileUtils.deleteDirectory(tmpDir);
				} catch (IOException e) {
				}
			}
		}
    }

    /**
     * Writes the whole result under the working directory, in a folder named from the current time
     * down to the millisecond. The layout is test.properties, testid.properties when an id exists,
     * out.txt, trace.txt, files/ holding log copies, and folders/ holding zips numbered from 1.
     * The first error stops the remaining steps and is only printed.
     */
    private static void saveOfflineFolder(String testId, LinkedHashMap<String, String> props,
                                          String output, String trace,
                                          LinkedHashSet<File> folders,
                                          LinkedHashSet<File> files) {
        try {
            String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS'.txt'").format(new Date());
            File offlineDir = new File(System.getProperty("user.dir"), "offile-" + fileName);
            offlineDir.mkdirs();


            File testPropertiesFile = new File(offlineDir, "test.properties");
            FileWriter fw = new FileWriter(testPropertiesFile);
            Properties properties = new Properties();
            for (String key : props.keySet()) {
                properties.setProperty(key, props.get(key));
            }

            // A null comment means only the timestamp line that Properties.store writes comes
            // before the entries.
            properties.store(fw, null);
            fw.close();
            // Written only when the caller passed an id, so a failed create leaves no
            // testid.properties.
            if (testId != null) {
                testPropertiesFile = new File(offlineDir, "testid.properties");
                fw = new FileWriter(testPropertiesFile);
                properties = new Properties();
                properties.setProperty("test.id", testId);
                properties.store(fw, null);
                fw.close();
            }


            // Unlike the upload path, an empty string still produces an empty file here; only null
            // is skipped.
            if (output != null) {
                File outFile = new File(offlineDir, "out.txt");
                FileUtils.writeStringToFile(outFile, output);
            }

            if (trace != null) {
                File traceFile = new File(offlineDir, "trace.txt");
                FileUtils.writeStringToFile(traceFile, trace);
            }


            File filesFolder = new File(offlineDir, "files");
            filesFolder.mkdirs();
            // Copies keep only the file name, so two logs with the same name from different
            // directories overwrite each other in files/.
            for (File f : files) {
                FileUtils.copyFile(f, new File(filesFolder, f.getName()));
            }

            File folderFolder = new File(offlineDir, "folders");
            folderFolder.mkdirs();
            int index = 1;
            for (File f : folders) {
                File targetFile = new File(folderFolder, index + ".zip");
                index++;
                ZipUtils.zipFolder(f, targetFile);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Classifies WIDTHxHEIGHT text by pixel count: at most 640*480=307200 is Small, above
     * 1136*640=727040 is Large, otherwise Normal. For example, 800x600 gives 480000, so Normal,
     * and 1920x1080 gives 2073600, so Large. A null value, a split that doesn't give exactly two
     * parts (such as 1920X1080 with an upper-case X), or a non-numeric part gives Unknown.
     */
    private static String getScreenSize(String sizeValue) {
        if (sizeValue == null) {
            return "Unknown";
        }
        String[] values = sizeValue.split("x");
        if (values.length != 2) {
            return "Unknown";
        }
        try {
            int width = Integer.parseInt(values[0]);
            int hight = Integer.parseInt(values[1]);
            int pixels = width * hight;
            if (pixels <= 640 * 480) {
                return "Small";
            }
            if (pixels > 1136 * 640) {
                return "Large";
            }
            return "Normal";
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Each value goes through String.valueOf, so a null value is sent as the text null and numbers
     * are sent as strings.
     */
    private static String buildJSon(Map<?, ?> props) {
        JSONObject json = new JSONObject();
        for (Object key : props.keySet()) {
            json.put(String.valueOf(key), String.valueOf(props.get(key)));
        }
        return json.toString();
    }

    /**
     * Installs the wrappers only on the first call; later calls do nothing. Both wrappers wrap the
     * current System.out and System.err and share one map.
     */
    public static synchronized void monitorOutput() {
        if (streamsOut == null) {
            streamsOut = new HackedPrintStream(System.out, loggerStreams);
            streamsErr = new HackedPrintStream(System.err, loggerStreams);
            System.setOut(streamsOut);
            System.setErr(streamsErr);
        }
    }

    /**
     * Removes the calling thread's buffer, so the next call returns null unless a new buffer is
     * added for that thread; a thread with no buffer also gets null.
     */
    public static synchronized String collectOutput() {
        StringBuffer buf = loggerStreams.remove(Thread.currentThread());
        if (buf == null) {
            return null;
        }
        return buf.toString();
    }

    /**
     * Reserves a unique name with createTempFile, deletes that file and makes a directory at the
     * same path; if either step fails, it throws.
     */
    public static File createTempDirectory()
            throws IOException {
        final File temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
        if (!temp.delete()) {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if (!temp.mkdir()) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
    }

	/**
	 * The constant's name becomes the last segment of the upload URL, e.g. /file/816/zip, and its
	 * content type labels the file part.
	 */
	public enum ManagerFileType {
		zip("application/zip"), log("text/plain"), text("text/plain"), stacktrace("text/plain");
		private String contentType = null;

		ManagerFileType(String contentType) {
			this.contentType = contentType;

		}

		public String getContentType() {
			return contentType;
		}
	}

    public static void uploadFileToManagerServer(File file, String url, String testId, ManagerFileType fileType, String user, String password, String project) throws IOException {
        String checkedUrl = url.startsWith("http") ? url : "http://" + url;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPut put = new HttpPut(checkedUrl + apiPath + "/file/" + testId + "/" + fileType);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			buildContext(put, user, password, project);
            builder.addBinaryBody("file", file, ContentType.create(fileType.getContentType()), file.getName());
            HttpEntity entity = builder.build();
            put.setEntity(entity);
            HttpResponse response = httpClient.execute(put);
            // The body is read before the status check so the server's message can go into the
            // exception text.
            checkStatus(response, EntityUtils.toString(response.getEntity(), "UTF-8"));
        }

    }

    /**
     * A status other than 2xx fails as an IOException, as transport errors do.
     */
    private static void checkStatus(HttpResponse response, String responseString) throws IOException {
        // Integer division groups status codes by hundred: 201/100=2 passes, while 404/100=4
        // fails.
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throw new IOException("Server answered " + response.getStatusLine() + ": " + responseString);
        }
    }

    /**
     * Basic auth is added only for a non-empty user and a non-null password, which may itself be
     * empty; the project header is added only when the project is non-empty.
     */
    private static void buildContext(HttpRequestBase request, String user, String password, String project) {
        if (user != null && password != null && !user.isEmpty()) {
            request.setHeader("Authorization","Basic " + getEncoding(user, password));
        }
        if (project != null && !project.isEmpty()) {
            request.setHeader("ReporterProject",project);
        }
    }

    /**
     * Base64 of user:password encoded as UTF-8 bytes. Every JVM supports UTF-8, so the catch is
     * not reached in practice.
     */
    private static String getEncoding(String user, String password) {
        String authStr = user + ":" + password;
        String authEncoded = null;
        try {
            authEncoded = Base64.encodeBase64String(authStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return authEncoded;
    }

	/**
	 * Creates a test that carries only its name, and returns the id given back by
	 * sendJsonToManagerServer.
	 */
	public static String createNewTest(String testName, String url, String user, String password, String project) throws IOException {
		JSONObject json = new JSONObject();
		json.put("name", testName);
		return sendJsonToManagerServer(json.toString(), url, user, password, project);
	}

	public static String createNewTest(Map<?, ?> map, String url, String user, String password, String project) throws IOException {
		String json = buildJSon(map);
		return sendJsonToManagerServer(json, url, user, password, project);
	}

	/**
	 * PUTs the properties as one JSON object to url/api/tests/json/testId and returns the reply
	 * with quotes removed. Unlike sendJsonToManagerServer, it sets no connect timeout, so the
	 * client's default applies.
	 */
	public static String updateTest(String testId, Map<?, ?> properties, String url, String user, String password, String project) throws IOException {
        String jsonString = buildJSon(properties);
        String checkedUrl = url.startsWith("http") ? url : "http://" + url;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPut put = new HttpPut(checkedUrl + apiPath + "/json/" + testId);
            StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
            entity.setContentType("application/json;charset=UTF-8");
            entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
            buildContext(put, user, password, project);
            put.setHeader("Accept", "application/json");
            put.setEntity(entity);
            HttpResponse response = httpClient.execute(put);
            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            checkStatus(response, responseString);
            return responseString.replace("\"", "");
        }

    }

    /**
     * Manual check that uploads one zip to a fixed test id and prints the id of a newly created
     * test.
     */
    public static void main(String... args) throws Exception {
        uploadFileToManagerServer(new File("/Users/someuser/seetest-reports/test131.zip"), "http://reports.example", "816", ManagerFileType.zip, "a", "a", "");
        System.out.println(createNewTest("aaa", "http://reports.example", "", "", ""));
    }

    /**
     * POSTs to url/api/tests/json with a 30-second connect timeout and returns the body with every
     * double quote removed; publishResult uses this as the test id. A reply of "abc" yields abc.
     */
    public static String sendJsonToManagerServer(String jsonString, String url, String user, String password, String project) throws IOException {
        String checkedUrl = url.startsWith("http") ? url : "http://" + url;
        //The timeout in milliseconds until a connection is established. A timeout value of zero is interpreted as an infinite timeout. (org.apache.http.client.config.RequestConfig)
        final RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(30 * 1000).build();
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
            HttpPost post = new HttpPost(checkedUrl + apiPath + "/json");
            StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
            entity.setContentType("application/json;charset=UTF-8");
            entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
            buildContext(post, user, password, project);
            post.setHeader("Accept", "application/json");
            post.setEntity(entity);
            HttpResponse response = httpClient.execute(post);
            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            checkStatus(response, responseString);
            return responseString.replace("\"", "");
        }
    }

    /**
     * Decodes with the platform default charset, so the same file can read differently on machines
     * with different defaults.
     */
    public static String readFileAsString(File file) throws IOException {
        byte[] encoded = Files.readAllBytes(file.toPath());
        return new String(encoded, Charset.defaultCharset());

    }

    /**
     * Reads the id stored under test.id plus the current thread's id, e.g. test.id.17, then
     * removes it, so a second call on that thread returns null until the id is set again.
     */
    public static String findTestId() {
        String testId = System.getProperty("test.id." + Thread.currentThread().getId());
        if (testId != null) {
            System.getProperties().remove("test.id." + Thread.currentThread().getId());
        }
        return testId;
    }



}

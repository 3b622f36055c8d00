package com.torlelin.manager.api;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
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

/**
 * Static helpers for HTTP calls under url + "/api/tests". Each call builds its own client and
 * closes it in try-with-resources.
 */
public class ManagerServerInteractions {
	private static Logger log = LoggerFactory.getLogger(ManagerServerInteractions.class);
	private static final String apiPath = "/api/tests";

	// ////////////////////////////////////////
	// specific file type uploading - rest pi
	// ////////////////////////////////////////
	public static void uploadFileToManagerServer(File file, String url, String testId, ManagerFileType fileType, String accessKey) throws IOException {
		uploadFileToManagerServer(file, url, testId, fileType, null, null, null, accessKey);
	}
	
	public static void uploadFileToManagerServer(File file, String url, String testId, ManagerFileType fileType, String user, String password, String project) throws IOException {
		uploadFileToManagerServer(file, url, testId, fileType, user, password, project, null);
	}
	
	public static void uploadFileToManagerServer(File file, String url, String testId, ManagerFileType fileType, String user, String password, String project, String accessKey) throws IOException {
		if(url == null || url.trim().isEmpty()) {
			throw new RuntimeException("url is not provided");
		}
	    String checkedUrl = url.startsWith("http") ? url : "http://" + url;
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
	        // Path is <url>/api/tests/file/<testId>/<fileType>, with fileType in its string form.
	        HttpPut put = new HttpPut(checkedUrl + apiPath + "/" + "file" + "/" + testId + "/" + fileType);
	        
	        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	        builder.addBinaryBody("file", file, ContentType.create(fileType.getContentType()), file.getName());
	        
	        HttpEntity entity = builder.build();
	        
	        put.setHeaders(getAuthenticationHeaders(user, password, project, accessKey));
	        put.setEntity(entity);
	        
	        HttpResponse response = httpClient.execute(put);
	        // A non-200 status is only printed or logged and never throws, so this method returns
	        // normally on 401 or 404.
	        notifyIfResponseFailed(response);
	     } catch (Exception e) {
	    	 throw new RuntimeException("Failure in uploadFileToManagerServer " + e.getMessage());
	     }
	}
	
	public static String updateTest(String testId, Map<?,?> mapObject, String url, String user, String password, String project) throws IOException {
		return updateTest(testId, mapObject, url, user, password, project, null);
	}
	
	/**
	 * Update test properties, with Access-Key for token based authentication
	 * @param testId the id of the test
	 * @param mapObject properties in a map
	 * @param url the manager server url
	 * @return testKey, simply the given testId after server validation
	 * @throws UnsupportedEncodingException 
	 */
	public static String updateTest(String testId, Map<?,?> mapObject, String url, String accessKey) throws IOException {
		return updateTest(testId, mapObject, url, null, null, null, accessKey);
	}
	
	/**
	 * Update test properties 
	 * @param testId the id of the test
	 * @param mapObject properties in a map
	 * @param url the manager server url
	 * @return testKey, simply the given testId after server validation
	 * @throws UnsupportedEncodingException 
	 */
	public static String updateTest(String testId, Map<?,?> mapObject, String url, String user, String password, String project, String accessKey) throws IOException {
		if(url == null || url.trim().isEmpty()) {
			throw new RuntimeException("url is not provided");
		}
		
		// A null map throws NullPointerException in buildJson before any request is made.
		String jsonString = buildJson(mapObject);
		String checkedUrl = (url.startsWith("http") ? url : "http://" + url);
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
	        // Path is <url>/api/tests/json/<testId>.
	        HttpPut put = new HttpPut(checkedUrl + apiPath + "/" + "json" + "/" + testId);
	        
	        StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
	        entity.setContentType("application/json;charset=UTF-8");
	        entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

	        put.setHeaders(getAuthenticationHeaders(user, password, project, accessKey));
	        put.setHeader("Accept", "application/json");
	        put.setEntity(entity);
	        
	        HttpResponse response = httpClient.execute(put);
	        notifyIfResponseFailed(response);
	        
	        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
	        // Double quotes are stripped from the body. For example, "\"abc\"" becomes abc.
	        return responseString.replace("\"","");
	     }
	}


	public static String createNewTest(Map<?, ?> map, String url, String user, String password, String project) throws IOException, RuntimeException {
		return createNewTest(map, url, user, password, project, null);
	}
	
	/**
	 * create new test at manager, with Access-Key for token based authentication
	 * @param map properties of the test, must contain the test name
	 * @param url the manager server url
	 * @return testKey, the test id on manager server
	 * @throws IOException - network issues (host,\port not found etc.)
	 * @throws RuntimeException - test name was missing, or failure parsing manager response
	 */
	public static String createNewTest(Map<?, ?> map, String url, String accessKey) throws IOException, RuntimeException {
		return createNewTest(map, url, null, null, null, accessKey);
	}
	
	/**
	 * create new test at manager
	 * @param map properties of the test, must contain the test name
	 * @param url the manager server url
	 * @return testKey, the test id on manager server
	 * @throws IOException - network issues (host,\port not found etc.)
	 * @throws RuntimeException - test name was missing, or failure parsing manager response
	 */
	public static String createNewTest(Map<?, ?> map, String url, String user, String password, String project, String accessKey) throws IOException, RuntimeException {
		if(url == null || url.trim().isEmpty()) {
			throw new RuntimeException("url is not provided");
		}
		
		// Only the presence of the key is checked, so a null or empty name passes. A null map
		// throws NullPointerException here.
		if(!map.containsKey(ManagerFieldsConstants.TEST_NAME)) {
			throw new RuntimeException("props must contain test name");
		}
		
		String json = buildJson(map);
		return sendJsonToManagerServer(json, url, user, password, project, accessKey);
	}


	public static String createNewTest(String testName, String url, String user, String password, String project) throws IOException, RuntimeException{
		return createNewTest(testName, url, user, password, project, null);
	}
	
	/**
	 * create new test at manager, with Access-Key for token based authentication
	 * @param testName name of the test
	 * @param url the manager server url
	 * @return testKey, the test id on manager server
	 * @throws IOException - network issues (host,\port not found etc.)
	 * @throws RuntimeException - test name was empty, or failure parsing manager response
	 */
	public static String createNewTest(String testName, String url, String accessKey) throws IOException, RuntimeException{
		return createNewTest(testName, url, null, null, null, accessKey);
	}
	
	/**
	 * create new test at manager
	 * @param testName name of the test
	 * @param url the manager server url
	 * @return testKey, the test id on manager server
	 * @throws IOException - network issues (host,\port not found etc.)
	 * @throws RuntimeException - test name was empty, or failure parsing manager response
	 */
	public static String createNewTest(String testName, String url, String user, String password, String project, String accessKey) throws IOException, RuntimeException{
		if(url == null || url.trim().isEmpty()) {
			throw new RuntimeException("url is not provided");
		}
		
		if(testName == null || testName.trim().isEmpty()) {
			throw new RuntimeException("test has no name");
		}
		
		// Only the name is sent. The returned id comes from sendJsonToManagerServer.
		JSONObject json = new JSONObject();
		json.put("name", testName);
		return sendJsonToManagerServer(json.toString(), url, user, password, project, accessKey);
	}
	

	// ///////////////////////
	// shared code
	// //////////////////////
	/**
	 * Updates manager server with json string, using POST to "/json" path http -> json string
	 * 
	 * @param jsonString
	 * @param url
	 *            which manager server to talk to
	 * @return new test id
	 * @throws IOException
	 */
	private static String sendJsonToManagerServer(String jsonString, String url, String user, String password, String project, String accessKey) throws IOException {
		if (url == null || url.trim().isEmpty()) {
			throw new RuntimeException("manager url is not found");
		}	

	    String checkedUrl = (url.startsWith("http") ? url : "http://" + url);
	    
	    // A 30 s connect timeout is set only for this POST. Other calls use the client defaults.
	    RequestConfig requestConfig = RequestConfig.custom()
	    		.setConnectTimeout(30000)
	    		.build();
	    
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
	        // Creates a test with POST to <url>/api/tests/json and returns the new id with quotes
	        // stripped.
	        HttpPost post = new HttpPost(checkedUrl + apiPath + "/json");
	        
	        StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
	        entity.setContentType("application/json;charset=UTF-8");
	        entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

	        post.setHeaders(getAuthenticationHeaders(user, password, project, accessKey));
	        post.setHeader("Accept", "application/json");
	        post.setEntity(entity);
	        
	        HttpResponse response = httpClient.execute(post);
	        notifyIfResponseFailed(response);
	        
	        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
	        if (response.getStatusLine().getStatusCode() / 100 != 2) {
	        	throw new IOException("Server answered " + response.getStatusLine() + ": " + responseString);
	        }
	        return responseString.replace("\"","");
		}
	}
	
	/**
	 * Base64-encodes "user:password" for basic authentication
	 */
	private static String getEncodedCredentials(String user, String password) {
		// "user:password" is UTF-8 encoded, then Base64 encoded. The catch cannot be reached
		// because Java always supports UTF-8.
		String authStr = user + ":" + password;
		String authEncoded = null;
		try {
			authEncoded = Base64.encodeBase64String(authStr.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) { }
		return authEncoded;
	}

	/**
	 * A non-blank access key wins and sends only a Bearer header. Otherwise a non-blank user and
	 * password send Basic, plus ReporterProject when a project is given. With neither, the array
	 * is empty and the request goes out without credentials.
	 */
	private static Header[] getAuthenticationHeaders(String user, String password, String project, String accessKey) {
		List<Header> result = new ArrayList<>();
		if(accessKey != null && !accessKey.trim().isEmpty()) {
			result.add(new BasicHeader("Authorization", "Bearer " + accessKey));
		} else if (user != null && !user.trim().isEmpty() && password != null && !password.trim().isEmpty()) {
			result.add(new BasicHeader("Authorization", "Basic " + getEncodedCredentials(user, password)));
			if(project != null && !project.trim().isEmpty()) {
				result.add(new BasicHeader("ReporterProject", project));
			}
		}
		return castArrayListToArray(result);
	}

	/**
	 * Returns a new array of new BasicHeader copies, one per list entry, in the same order.
	 */
	private static Header[] castArrayListToArray(List<Header> list) {
		Header[] result = new Header[list.size()];
		for(int i = 0; i < list.size(); i++) {
			result[i] = new BasicHeader(list.get(i).getName(), list.get(i).getValue());
		}
		return result;
	}

	/**
	 * build json string from Map<?,?> object
	 * 
	 * @param props
	 *            the map object to get the JSON
	 * @return json string
	 */
	private static String buildJson(Map<?, ?> props) {
		// Keys and values pass through String.valueOf. For example, Integer 5 becomes "5" and a
		// null value becomes the string "null".
		JSONObject json = new JSONObject();
		for (Object key : props.keySet()) {
			json.put(String.valueOf(key), String.valueOf(props.get(key)));
		}
		return json.toString();
	}
	
	private static void notifyIfResponseFailed(HttpResponse response) {
	    if(response == null) {
	    	return;
	    }
		
		// Stays -1 when the status line cannot be read, which falls to the default branch.
		int statusCode = -1;
		try {
			statusCode = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			log.warn("failed to parse response code", e);
		}
    	// Only 200 is silent. 401 and 404 print hints to stdout, and everything else, including
    	// other 2xx codes, is logged at info. Nothing is thrown.
    	switch(statusCode) {
	    	case HttpStatus.SC_OK:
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
	    		log.info("Unhandled response: " + statusCode);
	    		break;
    	}
	}
}

/*
 * Command-line tool that creates a test record on a manager server and then attaches files to it.
 * doMain parses options with args4j, needs -url and either -json or -jsonFile, and reads the file
 * when no inline JSON is given. sendJsonToManagerServer POSTs the JSON and returns the server's
 * test id. Each attachment option then calls uploadFileToManagerServer, which PUTs a multipart
 * body under that id and a file type. Project and Basic credentials go as headers on both
 * requests; a failed create ends the process, while a failed upload only prints an error.
 */
package com.torlelin.manager.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class ManagerClient
{

  @Argument
  private List<String> arguments = new ArrayList<String>();

  @Option(name = "-url", usage = "URL of manager server. E.g., 192.168.0.1:8080")
  private String url = null;

  /**
   * When both -json and -jsonFile are given, this inline value wins and the file is never read.
   */
  @Option(name = "-json", usage = "Specify keys as one big JSON string. E.g., \"{name: test1}\"")
  private String jsonString = null;

  @Option(name = "-jsonFile", usage = "Specify keys in JSON file")
  private File jsonFile = null;

  /**
   * Each attachment option is uploaded only after the test exists, under the file type doMain
   * assigns: text, log, stacktrace, zip or pdf.
   */
  @Option(name = "-text", usage = "attach text file")
  private File textFile = null;

  @Option(name = "-log", usage = "attach log file")
  private File logFile = null;

  @Option(name = "-stacktrace", usage = "attach stacktrace file")
  private File stackTraceFile = null;

  @Option(name = "-zip", usage = "attach zip file")
  private File zipFile = null;

  @Option(name = "-pdf", usage = "attach PDF file")
  private File pdfFile = null;

  /**
   * The Authorization header is sent only when both user and password are set; a project alone
   * still sets the ReporterProject header.
   */
  @Option(name = "-user", usage = "user")
  private String user = null;

  @Option(name = "-password", usage = "password")
  private String password = null;

  @Option(name = "-project", usage = "project")
  private String project = null;

  /**
   * The base path under the server URL: JSON goes to /api/tests/json and files go to
   * /api/tests/file/{testId}/{fileType}.
   */
  private static final String apiPath = "/api/tests";

  /**
   * Sends the file as a multipart part named "file", with the given content type and the file's
   * path as its filename. Throws IOException if the file cannot be read, on transport errors, or
   * on a non-2xx status; the client and the input stream are closed in every case.
   */
  public static void uploadFileToManagerServer(File file, String contentType, String url, String testId, String fileType, String user, String password, String project) throws IOException
  {
    if (!url.startsWith("http"))
    {
      url = "http://" + url;
    }
    try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
         InputStream inputStream = new FileInputStream(file))
    {
      HttpPut put = new HttpPut(url + apiPath + "/file/" + testId + "/" + fileType);
      MultipartEntityBuilder builder = MultipartEntityBuilder.create();
      builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
      builder.addBinaryBody(
          "file",
          inputStream,
          ContentType.create(contentType),
          file.toPath().toString());
      HttpEntity entity = builder.build();
      if (project != null)
        put.setHeader("ReporterProject", project);
      if (user != null && password != null)
        put.setHeader("Authorization", "Basic " + getEncoding(user, password));
      put.setEntity(entity);
      // A status other than 2xx surfaces as IOException, as transport errors do.
      HttpResponse response = httpClient.execute(put);
      // Integer division keeps only the hundreds digit: 201/100 = 2 passes, while 404/100 = 4
      // throws and includes the reply body.
      if (response.getStatusLine().getStatusCode() / 100 != 2)
      {
        throw new IOException("Server answered " + response.getStatusLine() + ": " + EntityUtils.toString(response.getEntity(), "UTF-8"));
      }
    }
  }

  /**
   * POSTs the JSON as UTF-8 and returns the test id taken from the reply; a non-2xx status raises
   * IOException carrying the status line and the body.
   */
  public static String sendJsonToManagerServer(String jsonString, String url, String user, String password, String project) throws IOException
  {
    if (!url.startsWith("http"))
    {
      url = "http://" + url;
    }
    try (CloseableHttpClient httpClient = HttpClientBuilder.create().build())
    {
      HttpPost post = new HttpPost(url + apiPath + "/json");
      StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
      entity.setContentType("application/json;charset=UTF-8");
      entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
      post.setHeader("Accept", "application/json");
      if (project != null)
        post.setHeader("ReporterProject", project);
      if (user != null && password != null)
        post.setHeader("Authorization", "Basic " + getEncoding(user, password));
      post.setEntity(entity);
      HttpResponse response = httpClient.execute(post);
      // The body is read before the status check so that it can serve both as the error text and
      // as the returned id.
      String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
      if (response.getStatusLine().getStatusCode() / 100 != 2)
      {
        throw new IOException("Server answered " + response.getStatusLine() + ": " + responseString);
      }
      // The whole reply of a 2xx status is used as the test id with every double quote removed;
      // for example "42" becomes 42.
      return responseString.replace("\"", "");
    }
  }

  /**
   * Decodes with the platform default charset, so non-ASCII text in the JSON file depends on the
   * JVM's locale settings.
   */
  public static String readFileAsString(File file) throws IOException
  {
    byte[] encoded = Files.readAllBytes(file.toPath());
    return new String(encoded, Charset.defaultCharset());
  }

  public static void main(String[] args)
  {
    new ManagerClient().doMain(args);
  }

  /**
   * Runs the whole flow in order: check options, load the JSON, create the test, then upload each
   * given attachment in turn (text, log, stacktrace, zip, pdf).
   */
  public void doMain(String[] args)
  {
    String testId = null;
    CmdLineParser parser = new CmdLineParser(this);

    try
    {
      parser.parseArgument(args);
      // These options are not marked required, so a missing URL or missing JSON input is raised as
      // CmdLineException to share the usage output below.
      if (url == null)
      {
        throw new CmdLineException("No URL was given.");
      }
      if (jsonString == null && jsonFile == null)
      {
        throw new CmdLineException("No jsonString or jsonFile were given.");
      }

    } catch (CmdLineException e)
    {
      // handling of wrong arguments
      System.err.println(e.getMessage());
      parser.printUsage(System.err);
      // Returns instead of calling System.exit, unlike the later failures, so the JVM ends
      // normally after printing usage.
      return;
    }

    if (jsonString == null)
    {
      try
      {
        jsonString = readFileAsString(jsonFile);
      } catch (IOException ioe)
      {
        System.err.println("Error reading JSON file: " + ioe.getMessage());
        // Exit code 1 marks an unreadable JSON file; exit code 2 below marks a failed create.
        System.exit(1);
      }
    }
    try
    {
      // Every upload needs testId, so a failure here exits before any file is sent.
      testId = sendJsonToManagerServer(jsonString, url, user, password, project);
      System.out.println("Test created successfully with id " + testId);
    } catch (Exception e)
    {
      System.err.println("Error sending JSON to server: " + e.getMessage());
      System.exit(2);
    }
    // An upload failure is only printed; the remaining attachments are still tried, and the run
    // ends normally.
    if (textFile != null)
    {
      try
      {
        uploadFileToManagerServer(textFile, "text/plain", url, testId, "text", user, password, project);
        System.out.println("Text file has been upload successfully to server");
      } catch (IOException e)
      {
        System.err.println("Error sending text file to server: " + e.getMessage());
      }
    }

    if (logFile != null)
    {
      try
      {
        uploadFileToManagerServer(logFile, "text/plain", url, testId, "log", user, password, project);
        System.out.println("Log file has been upload successfully to server");
      } catch (IOException e)
      {
        System.err.println("Error sending log file to server: " + e.getMessage());
      }
    }

    if (stackTraceFile != null)
    {
      try
      {
        uploadFileToManagerServer(stackTraceFile, "text/plain", url, testId, "stacktrace", user, password, project);
        System.out.println("Stacktrace file has been upload successfully to server");
      } catch (IOException e)
      {
        System.err.println("Error sending stack-trace file to server: " + e.getMessage());
      }
    }

    if (zipFile != null)
    {
      try
      {
        uploadFileToManagerServer(zipFile, "application/zip", url, testId, "zip", user, password, project);
        System.out.println("ZIP file has been upload successfully to server");
      } catch (IOException e)
      {
        System.err.println("Error sending ZIP file to server: " + e.getMessage());
      }
    }

    if (pdfFile != null)
    {
      try
      {
        uploadFileToManagerServer(pdfFile, "application/octet-stream", url, testId, "pdf", user, password, project);
        System.out.println("PDF file has been upload successfully to server");
      } catch (IOException e)
      {
        System.err.println("Error sending PDF file to server: " + e.getMessage());
      }
    }
  }

  /**
   * Builds the Basic authorization token as Base64 of "user:password" in UTF-8; for example, user
   * "a" with password "b" gives Base64 of "a:b", which is "YTpi".
   */
  private static String getEncoding(String user, String password)
  {
    String authStr = user + ":" + password;
    String authEncoded = null;
    try
    {
      authEncoded = Base64.encodeBase64String(authStr.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e)
    {
    }
    return authEncoded;
  }
}

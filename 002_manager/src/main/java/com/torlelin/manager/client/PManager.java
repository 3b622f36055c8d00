/*
 * A process-wide singleton that gathers report data for each calling thread (properties, report
 * folders, log files and a test id) in a ThreadTestData, and reads the manager connection
 * settings. Each add method gets the current thread's entry through getThreadData, which creates
 * it on first use. remove hands that entry back and forgets it, so a later add from the same
 * thread starts fresh. The connection getters check a system property first and fall back to
 * manager.properties in the working directory; setUrl writes the system property, so it takes
 * precedence over the file.
 */
package com.torlelin.manager.client;

import com.torlelin.manager.api.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class PManager
{
  /**
   * Created once when the class loads; the private constructor leaves getInstance as the only way
   * to reach it.
   */
  private static PManager manager = new PManager();

  public static PManager getInstance()
  {
    return manager;
  }

  private PManager()
  {
    // Nothing
  }

  /**
   * Keyed by Thread object; lookups and inserts happen only inside the synchronized getThreadData
   * and remove.
   */
  private HashMap<Thread, ThreadTestData> threadTestData = new HashMap<Thread, ThreadTestData>();

  /**
   * Returns the current thread's record, creating and storing an empty one the first time the
   * thread asks.
   */
  private synchronized ThreadTestData getThreadData()
  {
    ThreadTestData ttd = threadTestData.get(Thread.currentThread());
    if (ttd == null)
    {
      ttd = new ThreadTestData();
      threadTestData.put(Thread.currentThread(), ttd);
    }
    return ttd;
  }

  public void addProperty(String key, String value)
  {
    ThreadTestData ttd = getThreadData();
    ttd.properties.put(key, value);
  }

  /**
   * Keys and values both pass through String.valueOf, so a null value is stored as the text
   * "null".
   */
  public void addProperties(HashMap prop)
  {
    for (Object key : prop.keySet())
    {
      addProperty(String.valueOf(key), String.valueOf(prop.get(key)));
    }
  }

  public void addReportFolder(File folder)
  {
    ThreadTestData ttd = getThreadData();
    ttd.reportFolders.add(folder);
  }

  public void addReportFolder(String folder)
  {
    ThreadTestData ttd = getThreadData();
    ttd.reportFolders.add(new File(folder));
  }

  /**
   * Extracts the zip into a new temporary directory and registers that directory as a report
   * folder of the current thread; an IOException is rethrown as RuntimeException.
   */
  public void addReportZipFile(String zipFilename)
  {
    ThreadTestData ttd = getThreadData();
    try
    {
      // createTempFile reserves a unique name; deleting that file and making a directory with the
      // same name turns it into an empty folder.
      File tempFolder = File.createTempFile("tempZipFile", "dir");
      tempFolder.delete();
      tempFolder.mkdir();
      FileUtils.unzip(new File(zipFilename), tempFolder, true);
      ttd.reportFolders.add(tempFolder);
      tempFolder.deleteOnExit();
    } catch (IOException e)
    {
      throw new RuntimeException("Unable to add report zip file " + zipFilename + ": " + e.getMessage(), e);
    }
  }

  public void addLogFile(File file)
  {
    ThreadTestData ttd = getThreadData();
    ttd.logFiles.add(file);
  }

  /**
   * Returns null when neither the system property nor the file gives a value, and any error while
   * reading the file is ignored.
   */
  public String getManagerUrl()
  {
    Properties propManager = new Properties();
    String managerUrl = System.getProperty("manager.url");
    if (managerUrl == null)
    {
      try
      {
        File managerPropFile = new File("manager.properties");
        if (managerPropFile.exists())
        {
          try (FileReader fr = new FileReader(managerPropFile))
          {
            propManager.load(fr);
          }
          managerUrl = propManager.getProperty("manager.url");
        }
      } catch (Exception e)
      {
        // Ignore
      }
    }
    return managerUrl;
  }

  /**
   * Unlike getManagerUrl, this falls back to an empty string, as the password and project getters
   * also do, so callers never get null.
   */
  public String getManagerUser()
  {
    Properties propManager = new Properties();
    String managerUser = System.getProperty("manager.user");
    if (managerUser == null)
    {
      try
      {
        File managerPropFile = new File("manager.properties");
        if (managerPropFile.exists())
        {
          try (FileReader fr = new FileReader(managerPropFile))
          {
            propManager.load(fr);
          }
          managerUser = propManager.getProperty("manager.user");
        }
      } catch (Exception e)
      {
        // Ignore
      }
    }
    return managerUser == null ? "" : managerUser;
  }

  public String getManagerPassword()
  {
    Properties propManager = new Properties();
    String managerPassword = System.getProperty("manager.password");
    if (managerPassword == null)
    {
      try
      {
        File managerPropFile = new File("manager.properties");
        if (managerPropFile.exists())
        {
          try (FileReader fr = new FileReader(managerPropFile))
          {
            propManager.load(fr);
          }
          managerPassword = propManager.getProperty("manager.password");
        }
      } catch (Exception e)
      {
        // Ignore
      }
    }
    return managerPassword == null ? "" : managerPassword;
  }

  /**
   * Writes the text to a temporary .txt file that is deleted at JVM exit, then registers it as a
   * log file of the current thread.
   */
  public void addLogText(String text)
  {
    File file = null;
    try
    {
      file = File.createTempFile("log", ".txt");
      file.deleteOnExit();
      org.apache.commons.io.FileUtils.writeStringToFile(file, text);
      addLogFile(file);
    } catch (IOException e)
    {
      throw new RuntimeException("Unable to add log text: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the current thread's record and drops it from the map; if the thread had none, a new
   * empty record is created and returned.
   */
  public synchronized ThreadTestData remove()
  {
    ThreadTestData ttd = getThreadData();
    threadTestData.remove(Thread.currentThread());
    return ttd;
  }

  public void setTestId(String tid)
  {
    ThreadTestData ttd = getThreadData();
    ttd.testId = tid;
  }

  /**
   * Takes priority over manager.properties, because getManagerUrl checks the system property
   * first.
   */
  public void setUrl(String url)
  {
    System.setProperty("manager.url", url);
  }

  public String getManagerProject()
  {
    Properties propManager = new Properties();
    String managerProject = System.getProperty("manager.project");
    if (managerProject == null)
    {
      try
      {
        File managerPropFile = new File("manager.properties");
        if (managerPropFile.exists())
        {
          try (FileReader fr = new FileReader(managerPropFile))
          {
            propManager.load(fr);
          }
          managerProject = propManager.getProperty("manager.project");
        }
      } catch (Exception e)
      {
        // Ignore
      }
    }
    return managerProject == null ? "" : managerProject;
  }

}

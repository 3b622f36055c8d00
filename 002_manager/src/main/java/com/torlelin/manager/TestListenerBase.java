/*
 * Keeps a map from each thread to its TestData, so threads running tests at the same time each
 * keep their own record.
 */
package com.torlelin.manager;

import java.util.HashMap;

public class TestListenerBase
{
  public HashMap<Thread, TestData> getTestsData()
  {
    return testsData;
  }

  public void setTestsData(HashMap<Thread, TestData> testsData)
  {
    this.testsData = testsData;
  }

  protected HashMap<Thread, TestData> testsData = new HashMap<Thread, TestData>();


}

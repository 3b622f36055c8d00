/*
 * A mutable record of one test's name, outcome, trace, cause and timing, where null or -1 means
 * not yet set.
 */
package com.torlelin.manager;

public class TestData
{
  public String testName = null;
  public boolean status = true;
  public String trace = null;
  public boolean ignore = false;
  public String cause = null;
  public boolean isAssert = false;
  public long start = -1;
  public long durration = -1;
  public String testClassPackageName = null;
}

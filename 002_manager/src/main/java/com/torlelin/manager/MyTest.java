/*
 * Runs under ManagerTestRunner; its one test only sets the manager.url system property to a local
 * address.
 */
package com.torlelin.manager;

import com.torlelin.manager.junit.ManagerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ManagerTestRunner.class)
public class MyTest
{

  @Test
  public void doNothing()
  {
    System.setProperty("manager.url", "localhost:9011");
  }
}

/*
 * Wraps a PrintStream so that each println(String) is also appended, with a newline, to a
 * StringBuffer for the calling thread, held in a map the caller supplies. logForThread chooses a
 * thread's buffer in advance; otherwise println creates one on first use.
 */
package com.torlelin.manager.client;

import java.io.PrintStream;
import java.util.HashMap;

class HackedPrintStream extends PrintStream
{
  private HashMap<Thread, StringBuffer> loggerStreams;

  public HackedPrintStream(PrintStream originalStream, HashMap<Thread, StringBuffer> loggerStreams)
  {
    super(originalStream);
    this.loggerStreams = loggerStreams;
  }

  public synchronized void logForThread(Thread threadToLogFor, StringBuffer streamToLogTo)
  {
    loggerStreams.put(threadToLogFor, streamToLogTo);
  }

  @Override
  public synchronized void println(String ln)
  {
    StringBuffer logPS = loggerStreams.get(Thread.currentThread());
    if (logPS == null)
    {
      logPS = new StringBuffer();
      logForThread(Thread.currentThread(), logPS);
    }
    logPS.append(ln);
    logPS.append("\n");
    super.println(ln);
  }
}

/*
 * A PrintStream with autoflush that copies each print(String) into a buffer while still writing
 * it; toString returns everything copied so far.
 */
package com.torlelin.manager.client;

import java.io.OutputStream;
import java.io.PrintStream;

public class Interceptor extends PrintStream
{
  private StringBuffer buf = new StringBuffer();

  public Interceptor(OutputStream out)
  {
    super(out, true);
  }

  @Override
  public void print(String s)
  {
    buf.append(s);
    super.print(s);
  }

  @Override
  public String toString()
  {
    return buf.toString();
  }
}

package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MetadataResource;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides several methods to assist in the printing 
 * of logging and debugging messages.  Messages may be prefixed with 
 * one of 4 different types of strings -- Info, Warning, Error, 
 * or Debug.  
 * 
 * The <code>setOutputStream</code> method is used to specify the destination 
 * of the output.  Informational messages are also echoed to standard out, 
 * warnings and errors to standard error.
 * 
 */
/*
 * Implementation note -- one method is used to handle all messages.  This 
 * method can be called directly (see the printMessage method).
 */
public class MessageUtil {

  /**
   * timestamp format used for the server call messages
   */
  public final static SimpleDateFormat sdf =
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");	//$NON-NLS-1$

  /**
   * Supplies the prefix texts for the typed messages below.
   */
  protected static MetadataResource bundle =
    new MetadataResource(MessageUtil.class);

  /**
   * Indicates that the message is to be treated as an informational message.
   */
  public static final int INFORMATION_TYPE = 0;
  /**
   * Indicates that the message is to be treated as a warning.
   */
  public static final int WARNING_TYPE = 1;
  /**
   * Indicates that the message is to be treated as an error message.
   */
  public static final int ERROR_TYPE = 2;
  /**
   * Indicates that the message is to be treated as a debug message.
   */
  public static final int DEBUG_TYPE = 3;

  private static OutputStream outputStream = null;
  private static PrintWriter outputWriter = null;

  /**
   * Sets the output stream that is to be used by the calling program.  
   * 
   * @param output the output stream to be written to
   */
  public static void setOutputStream(OutputStream output) {

    // When null is passed, outputWriter keeps the earlier writer, so messages still go to the
    // previous destination.
    outputStream = null;
    // initialize the output stream for this session
    if (output == null) {
      outputStream = output;
    } else {
      outputStream = new BufferedOutputStream(output);
    }
    // get a print writer so nothing blows up
    if (outputStream != null)
      outputWriter = new PrintWriter(outputStream, true);
  }

  /**
   * Gets the output stream that currently being used.
   * @return the output stream
   */
  public static OutputStream getOutputStream() {
    return outputStream;
  }

  /**
   * Gets the PrintWriter that is currently being used
   * @return writer the writer to used for printing
   */
  public static PrintWriter getPrintWriter() {
    return outputWriter;
  }

  /**
   * Print a message without a type prefix.
   * 
   * @param msg the message to be printed.
   *  
   */
  public static void printMessage(String msg) {
    printMessage(msg, -1);
  }

  /**
   * Prints a message of the given type to the registered print writer.
   * 
   * @param msg the message to be printed.
   * @param type the message type, which selects the prefix
   */
  public static void printMessage(String msg, int type) {

    // Until setOutputStream is given a non-null stream, every message is dropped, including the
    // echoes to standard out and standard error.
    if (outputWriter == null)
      return;
    String title = "";	//$NON-NLS-1$
    boolean writeToStandardError = false;
    boolean writeToStandardOut = false;

    // Any other type value, such as the -1 used for untyped messages, prints with no prefix and no
    // echo.
    switch (type) {
      case INFORMATION_TYPE :
        title = bundle.getString("MessageUtil.Title.Info.txt");	//$NON-NLS-1$
        writeToStandardOut = true;
        break;
      case WARNING_TYPE :
        title = bundle.getString("MessageUtil.Title.Warning.txt");	//$NON-NLS-1$
        writeToStandardError = true;
        break;
      case ERROR_TYPE :
        title = bundle.getString("MessageUtil.Title.Error.txt");	//$NON-NLS-1$
        writeToStandardError = true;
        break;
      // Debug messages go only to the registered writer and are never echoed to a console.
      case DEBUG_TYPE :
        title = bundle.getString("MessageUtil.Title.Debug.txt");	//$NON-NLS-1$
        break;
      default :
        break;
    }

    outputWriter.println(title + msg);
    outputWriter.flush();

    if (writeToStandardOut)
      System.out.println(title + msg);
    if (writeToStandardError)
      System.err.println(title + msg);

  }

  /**
   * prints the stack trace of the throwable to the registered print writer.
   * 
   * @param t the throwable object whose stack trace should be printed
   */
  public static void printStackTrace(Throwable t) {
    // Only prints in debug mode, and like printMessage drops it while no writer is registered.
    if (AbstractDeployment.getDebug() && outputWriter != null)
      t.printStackTrace(outputWriter);
  }

  /**
   * Print a message to the client log for debugging purposes.
   * @param inString the message to be printed.
   */
  public static void printLoglnClient(String inString) {
    // A null input is appended as the text "null", so the wrapped result is
    // "<Client>null</Client>".
    if (AbstractDeployment.getDebug()) {
      String myString = inString;
      StringBuffer myBuf;
      if (myString == null)
        myBuf = new StringBuffer();
      else
        myBuf = new StringBuffer(myString.length());

      // The start timestamp is printed before the client request and the end timestamp in
      // printLoglnServer after the reply, so the two bracket one server call in the log.
      printMessage(
        "Beginning Server Call: " + sdf.format(new Date()));	//$NON-NLS-1$
      myBuf.append("<Client>");	//$NON-NLS-1$
      myBuf.append(myString);
      myBuf.append("</Client>");	//$NON-NLS-1$
      // The tags give formatXML a single root element, so several top-level elements can be
      // formatted together.
      printMessage(MetadataUtility.formatXML(myBuf.toString()));
    }
  }

  /**
   * Print a message to the server log for debugging purposes.
   * @param inString the message to be printed.
   */
  public static void printLoglnServer(String inString) {
    if (AbstractDeployment.getDebug()) {
      String myString = inString;
      StringBuffer myBuf;
      if (myString == null)
        myBuf = new StringBuffer();
      else
        myBuf = new StringBuffer(myString.length());
      myBuf.append("<Server>");	//$NON-NLS-1$
      myBuf.append(myString);
      myBuf.append("</Server>");	//$NON-NLS-1$
      printMessage(MetadataUtility.formatXML(myBuf.toString()));
      printMessage(
        "Ending Server Call: " + sdf.format(new Date()));	//$NON-NLS-1$
    }
  }

}

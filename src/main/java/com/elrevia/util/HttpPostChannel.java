/*
 * Opens a URLConnection set up for both a request body and a response; the caller writes the body
 * through getOutput, and the whole response is then read into memory by readBytes or readString.
 * Because the constructor fetches the output stream, the connection is already connected for
 * output before any caller code runs. If neither read method was called, finalize reads the
 * response and discards it.
 */
package com.elrevia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpPostChannel {
   private OutputStream output;
   private URLConnection connection;
   private final short bufferSize = 256;
   private boolean responseRead = false;

   public HttpPostChannel(String host, int port, String path, String query) throws MalformedURLException, IOException {
      // -1 means no port was given and becomes 80, the http default.
      if (port == -1) {
         port = 80;
      }
      // path and query are joined with nothing between them, so query must bring its own '?'; e.g.
      // "/a" and "?x=1" give /a?x=1.
      URL url = new URL("http", host, port, new StringBuffer(String.valueOf(path)).append(query).toString());
      url.openConnection();
      this.connection = url.openConnection();
      this.connection.setDoOutput(true);
      this.connection.setDoInput(true);
      this.connection.setUseCaches(false);
      // This call connects, so every setter on the connection must come before it.
      this.output = this.connection.getOutputStream();
   }

   public HttpPostChannel(URL url) throws IOException {
      url.openConnection();
      this.connection = url.openConnection();
      this.connection.setDoOutput(true);
      this.connection.setDoInput(true);
      this.connection.setUseCaches(false);
      this.output = this.connection.getOutputStream();
   }

   public void closeOutput() throws IOException {
      if (this.output != null) {
         this.output.close();
      }
   }

   protected void finalize() throws Throwable {
      if (!this.responseRead) {
         this.readString();
      }
      this.closeOutput();
   }

   public OutputStream getOutput() throws IOException {
      return this.output;
   }

   public byte[] readBytes() throws IOException {
      ByteArrayOutputStream flow = new ByteArrayOutputStream(256);
      InputStream source = this.connection.getInputStream();
      byte[] buffer = new byte[256];
      // Set before reading so that finalize does not read again even if the read below throws.
      this.responseRead = true;
      while (true) {
         int bytesRead = source.read(buffer);
         if (bytesRead < 0) {
            break;
         }
         // Zero-length reads are skipped; only -1 ends the loop.
         if (bytesRead > 0) {
            flow.write(buffer, 0, bytesRead);
         }
      }
      source.close();
      flow.close();
      return flow.toByteArray();
   }

   public String readString() throws IOException {
      // Decodes with the platform default charset.
      return new String(this.readBytes());
   }
}

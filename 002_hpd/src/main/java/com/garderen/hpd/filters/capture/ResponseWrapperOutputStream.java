package com.garderen.hpd.filters.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Buffers the body of a captured response. The first close appends the annotation, if any, and
 * freezes the bytes; later closes do nothing.
 */
public class ResponseWrapperOutputStream extends ServletOutputStream {
   private final ByteArrayOutputStream buffer;
   private final ResponseAnnotationClosure closure;
   private byte[] bytes;

   public ResponseWrapperOutputStream(int bufferSize, ResponseAnnotationClosure closure) {
      this.buffer = new ByteArrayOutputStream(bufferSize > 0 ? bufferSize : 1024);
      this.closure = closure;
   }

   public void write(int b) throws IOException {
      buffer.write(b);
   }

   public void write(byte[] b, int off, int len) throws IOException {
      buffer.write(b, off, len);
   }

   public void close() throws IOException {
      if (bytes == null) {
         if (closure != null) {
            closure.invoke(this);
         }
         bytes = buffer.toByteArray();
      }
   }

   /** Drops the bytes buffered so far. */
   public void reset() {
      buffer.reset();
   }

   /** The bytes frozen by close, or those buffered so far. */
   public byte[] getBytes() {
      return bytes != null ? bytes : buffer.toByteArray();
   }

   public boolean isReady() {
      return true;
   }

   public void setWriteListener(WriteListener writeListener) {
      throw new UnsupportedOperationException();
   }
}

/*
 * Pairs a ResponseWrapper with a ResponseAnnotator so that annotation text can be produced later
 * and written into a given output stream.
 */
package com.garderen.hpd.filters.capture;

import com.garderen.hpd.filters.ResponseAnnotator;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class ResponseAnnotationClosure {
   private ResponseAnnotator responseAnnotator;
   private ResponseWrapper responseWrapper;

   ResponseAnnotationClosure(ResponseWrapper responseWrapper, ResponseAnnotator responseAnnotator) {
      this.responseAnnotator = responseAnnotator;
      this.responseWrapper = responseWrapper;
   }

   /**
    * Asks the annotator for text using the wrapper's content type, caching context and underlying
    * response. A null result writes nothing; otherwise the text is encoded in the wrapper's
    * character encoding, written and flushed.
    */
   void invoke(OutputStream stream) throws IOException {
      String annotation = this.responseAnnotator.annotateResponse(this.responseWrapper.getContentType(), this.responseWrapper.getCachingContext(), (HttpServletResponse)this.responseWrapper.getResponse());
      if (annotation != null) {
         String encoding = this.responseWrapper.getCharacterEncoding();
         byte[] bytes = annotation.getBytes(encoding);
         stream.write(bytes);
         stream.flush();
      }

   }
}

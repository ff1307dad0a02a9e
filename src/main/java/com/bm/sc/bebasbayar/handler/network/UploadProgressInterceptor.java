/*
 * Wraps the outgoing request body so upload progress can be reported while the rest of the chain
 * writes it, and tells the listener the total length before the request proceeds.
 */
package com.bm.sc.bebasbayar.handler.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor for monitoring progress of resquest
 * <p>
 */

public class UploadProgressInterceptor implements Interceptor {

  private UploadProgressRequestBody.UploadProgressListener progressListener;

  public UploadProgressInterceptor(UploadProgressRequestBody.UploadProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request originalRequest = chain.request();
    // Requests without a body pass through untouched and report no progress.
    if (originalRequest.body() == null) return chain.proceed(originalRequest);

    UploadProgressRequestBody body = new UploadProgressRequestBody(originalRequest.body(), progressListener);

    if (progressListener != null) {
      progressListener.onUploadStart(body.contentLength());
    }

    // The request is rebuilt with its original method, so only the body changes.
    Request newRequest = originalRequest.newBuilder()
      .method(originalRequest.method(), body)
      .build();

    return chain.proceed(newRequest);
  }
}

/*
 * Wraps every response body so download progress can be reported: the chain runs first, then the
 * body is swapped for a counting wrapper and the listener is told the expected length before any
 * bytes are read.
 */
package com.bm.sc.bebasbayar.handler.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor for monitoring progress of resquest
 * <p>
 */

public class DownloadProgressInterceptor implements Interceptor {

  private DownloadProgressResponseBody.DownloadProgressListener progressListener;

  public DownloadProgressInterceptor(DownloadProgressResponseBody.DownloadProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Response originalResponse = chain.proceed(chain.request());
    DownloadProgressResponseBody downloadProgressResponseBody = new DownloadProgressResponseBody(originalResponse.body(), progressListener);

    // The listener may be null; the wrapper is still installed either way.
    if (progressListener != null) {
      progressListener.onDownloadStart(downloadProgressResponseBody.contentLength());
    }

    return originalResponse.newBuilder()
      .body(downloadProgressResponseBody)
      .build();
  }
}

/*
 * Counts bytes as a request body is written: writeTo places a counting sink between the delegate
 * body and the real sink, and each write reports the running total against the delegate's length
 * to the listener.
 */
package com.bm.sc.bebasbayar.handler.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Used to count upload progress
 * <p>
 */

public class UploadProgressRequestBody extends RequestBody {
  protected RequestBody delegate;
  protected UploadProgressListener listener;
  protected CountingSink countingSink;

  public UploadProgressRequestBody(RequestBody delegate, UploadProgressListener listener) {
    this.delegate = delegate;
    this.listener = listener;
  }

  @Override
  public MediaType contentType() {
    return delegate.contentType();
  }

  @Override
  public long contentLength() {
    // An IOException from the delegate is swallowed and reported as -1 for unknown length, so
    // listeners can receive -1 as the content length.
    try {
      return delegate.contentLength();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return -1;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // Each call creates a new counting sink, so the count restarts at zero if the body is written
    // again.
    countingSink = new CountingSink(sink);
    BufferedSink bufferedSink = Okio.buffer(countingSink);
    delegate.writeTo(bufferedSink);
    // The flush pushes the buffered bytes through the counting sink; without it the last chunk may
    // be neither counted nor sent.
    bufferedSink.flush();
  }

  public interface UploadProgressListener {
    void onUploadStart(long contentLength);

    void onUploadProgress(long totalProgress, long contentLength);
  }

  protected final class CountingSink extends ForwardingSink {
    private long bytesWritten = 0;

    public CountingSink(Sink delegate) {
      super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
      super.write(source, byteCount);

      bytesWritten += byteCount;

      if (UploadProgressRequestBody.this.listener != null) {
        UploadProgressRequestBody.this.listener.onUploadProgress(bytesWritten, contentLength());
      }
    }
  }
}

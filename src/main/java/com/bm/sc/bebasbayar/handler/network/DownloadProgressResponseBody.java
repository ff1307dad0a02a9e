package com.bm.sc.bebasbayar.handler.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Used to count download progress: wraps a response body and reports the bytes read so far each
 * time the caller reads from it.
 */
public class DownloadProgressResponseBody extends ResponseBody {

    private final ResponseBody delegate;
    private final DownloadProgressListener listener;
    private BufferedSource bufferedSource;

    public DownloadProgressResponseBody(ResponseBody delegate, DownloadProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    /** -1 when the length is not known. */
    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new CountingSource(delegate.source()));
        }
        return bufferedSource;
    }

    @Override
    public void close() {
        delegate.close();
    }

    public interface DownloadProgressListener {
        void onDownloadStart(long contentLength);

        /** done is true once the end of the body has been read. */
        void onDownloadProgress(long totalBytesRead, long contentLength, boolean done);
    }

    private final class CountingSource extends ForwardingSource {
        private long totalBytesRead = 0;

        CountingSource(Source delegate) {
            super(delegate);
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            long bytesRead = super.read(sink, byteCount);
            if (bytesRead != -1) totalBytesRead += bytesRead;
            if (listener != null) {
                listener.onDownloadProgress(totalBytesRead, contentLength(), bytesRead == -1);
            }
            return bytesRead;
        }
    }
}

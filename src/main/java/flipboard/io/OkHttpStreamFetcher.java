/*
 * Fetches image bytes for Glide over OkHttp. loadData copies the GlideUrl's URL and headers into a
 * request and runs it synchronously on the calling thread. It keeps the response body and its
 * wrapped stream in fields. cleanup closes both once Glide is done, so each fetcher instance
 * handles one load.
 */
package flipboard.io;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    private final OkHttpClient client;
    private InputStream stream;
    private ResponseBody responseBody;
    private final GlideUrl url;

    @Override // com.bumptech.glide.load.data.DataFetcher
    public final InputStream loadData(Priority priority) throws IOException {
        Request.Builder builder = new Request.Builder().url(url.toStringUrl());
        for (Map.Entry<String, String> entry : url.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        // execute() blocks until the response headers arrive.
        this.responseBody = client.newCall(builder.build()).execute().body();
        long contentLength = this.responseBody.contentLength();
        // The content length is passed along so reads can detect a body that ends before the
        // advertised length; OkHttp reports -1 when the length is unknown.
        this.stream = ContentLengthInputStream.obtain(this.responseBody.byteStream(), contentLength);
        return this.stream;
    }

    @Override // com.bumptech.glide.load.data.DataFetcher
    public final void cancel() {
    }

    public OkHttpStreamFetcher(OkHttpClient okHttpClient, GlideUrl glideUrl) {
        this.client = okHttpClient;
        this.url = glideUrl;
    }

    @Override // com.bumptech.glide.load.data.DataFetcher
    public final void cleanup() {
        InputStream inputStream = this.stream;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        ResponseBody body = this.responseBody;
        if (body != null) {
            body.close();
        }
    }

    @Override // com.bumptech.glide.load.data.DataFetcher
    public final String getId() {
        return this.url.toStringUrl();
    }
}

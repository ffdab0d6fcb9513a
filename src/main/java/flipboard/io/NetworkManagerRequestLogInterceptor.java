/*
 * Records Flipboard API calls for debugging on internal builds. Each request is timed and
 * forwarded, and any IOException from the chain is held rather than thrown at once. For API URLs,
 * a clone of the buffered response body is decompressed and parsed as JSON, and the result goes
 * into a RequestLogEntry saved through RequestLogManager. The caller still gets the original
 * response, or the held exception is rethrown at the end.
 */
package flipboard.io;

import android.support.v4.util.ArrayMap;

import flipboard.json.JsonIterator;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.RequestLogEntry;
import flipboard.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

final class NetworkManagerRequestLogInterceptor implements Interceptor {
    @Override // okhttp3.Interceptor
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = null;
        Request request = chain.request();
        RequestLogEntry requestLogEntry = new RequestLogEntry();
        requestLogEntry.url = request.url().toString();
        requestLogEntry.startTimeUTC = System.currentTimeMillis();
        NetworkManager.log.debug("Making request: %s", requestLogEntry.url);
        // Holding the exception lets a failed call still be logged before it reaches the caller.
        IOException e;
        try {
            response = chain.proceed(request);
            e = null;
        } catch (IOException caught) {
            e = caught;
        }
        // Responses for other URLs are neither read nor logged, and pass straight through.
        if (requestLogEntry.isFlipboardApiRequest()) {
            NetworkManager.pendingUrls.add(requestLogEntry.url);
            try {
                requestLogEntry.flJobId = NetworkManager.getJobId(response);
                requestLogEntry.httpMethod = request.method();
                if (e != null) {
                    requestLogEntry.response.put("exception", e);
                } else {
                    requestLogEntry.statusCode = response.code();
                    BufferedSource source = response.body().source();
                    // Asks the source to load up to Integer.MAX_VALUE bytes into its buffer, so
                    // the whole body is in memory. The clone lets the log read it without
                    // consuming the bytes the caller will read.
                    source.request(2147483647L);
                    Buffer buffer = source.buffer().clone();
                    Buffer copy;
                    // Caps the logged copy at Integer.MAX_VALUE bytes, so the size fits the
                    // entry's length.
                    if (buffer.size() > 2147483647L) {
                        copy = new Buffer();
                        copy.write(buffer, 2147483647L);
                        buffer.clear();
                    } else {
                        copy = buffer;
                    }
                    ResponseBody body = ResponseBody.create(response.body().contentType(), copy.size(), copy);
                    requestLogEntry.responseSizeBytes = body.contentLength();
                    InputStream byteStream = body.byteStream();
                    String encoding = response.header("Content-Encoding");
                    // Unlike decodeResponse, an unknown encoding here is parsed raw instead of
                    // throwing.
                    if (encoding != null) {
                        if (encoding.equalsIgnoreCase("gzip")) {
                            byteStream = new GZIPInputStream(byteStream);
                        } else if (encoding.equalsIgnoreCase("deflate")) {
                            byteStream = new InflaterInputStream(byteStream);
                        }
                    }
                    // updateFeed responses are read as a sequence of JSON objects collected under
                    // "streamed". If memory runs out, that entry is replaced by a client-side
                    // error note, and the iterator is closed either way.
                    if (requestLogEntry.url.contains("updateFeed")) {
                        JsonIterator iterator = JsonSerializationWrapper.createIterator(byteStream, Map.class);
                        try {
                            ArrayList list = new ArrayList<>();
                            while (iterator.hasNext()) {
                                list.add(iterator.next());
                            }
                            requestLogEntry.response = new ArrayMap<>();
                            requestLogEntry.response.put("streamed", list);
                        } catch (OutOfMemoryError oom) {
                            Log.mainLog.error("Out of memory parsing network request response for debugging, %s", oom);
                            oom.printStackTrace();
                            requestLogEntry.response = new ArrayMap<>();
                            requestLogEntry.response.put("client-side error", "out of memory while parsing for this log entry");
                        } finally {
                            iterator.close();
                        }
                    } else {
                        requestLogEntry.response = JsonSerializationWrapper.fromJson(byteStream, Map.class);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.mainLog.info("Request was: " + requestLogEntry.url);
                requestLogEntry.response = new ArrayMap<>();
                requestLogEntry.response.put("client-side error", ex.getMessage());
            }
            // The entry is marked finished and saved even when parsing failed; the URL leaves
            // pendingUrls only after the save.
            requestLogEntry.finished = true;
            RequestLogManager.saveEntry(requestLogEntry);
            NetworkManager.pendingUrls.remove(requestLogEntry.url);
        }
        if (e == null) {
            return response;
        }
        throw e;
    }
}

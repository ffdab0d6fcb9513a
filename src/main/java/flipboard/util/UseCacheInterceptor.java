package flipboard.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that marks every response as publicly cacheable for 356 days.
 */
public class UseCacheInterceptor implements Interceptor {

    /**
     * Whatever Cache-Control the server sent is replaced, so every response through this
     * interceptor becomes cacheable.
     */
    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request().newBuilder().build();
        Response originalResponse = chain.proceed(request);
        // Set Cache-Control header to the desired value.
        String cacheControl = "public,max-age=" + 3600 * 24 * 356;
        return originalResponse.newBuilder().header("Cache-Control", cacheControl).build();
    }
}

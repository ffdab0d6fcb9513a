/*
 * Builds a Retrofit client for a chat service's messaging API, which posts a JSON body holding a
 * message and a notify flag to a user given by ID or email. Each getClient call derives a new
 * OkHttp client from the shared one and adds a header-setting interceptor. It then creates a fresh
 * Retrofit instance whose callbacks run on the background executor.
 */
package flipboard.service;

import flipboard.io.NetworkManager;
import flipboard.json.JsonConverter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class HipChatClient {

    public interface HipChatNetwork {
        @POST("v2/user/{id_or_email}/message")
        Call<Void> messageUser(@Path("id_or_email") String emailAddress, @Body MessageUserBody message);
    }

    public static class MessageUserBody {
        public boolean notify;
        public String message;

        /**
         * This constructor leaves notify false and message null. Only the one-argument constructor
         * sets notify to true.
         */
        public MessageUserBody() {
        }

        public MessageUserBody(String messageText) {
            this.notify = true;
            this.message = messageText;
        }
    }

    public static HipChatNetwork getClient() {
        OkHttpClient.Builder okHttpClientBuilder = NetworkManager.instance.client.newBuilder();
        // As a network interceptor it runs on every request actually sent. header() replaces any
        // existing Authorization or content-type value rather than adding a second one.
        okHttpClientBuilder.networkInterceptors().add(new Interceptor() {
            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                Request.Builder newBuilder = chain.request().newBuilder();
                newBuilder.header("Authorization", "Bearer IAMATOKEN");
                newBuilder.header("content-type", "application/json");
                return chain.proceed(newBuilder.build());
            }
        });
        return new Retrofit.Builder().client(okHttpClientBuilder.build()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).baseUrl("https://api.hipchat.com/").callbackExecutor(FlipboardManager.backgroundExecutor).addConverterFactory(new JsonConverter()).build().create(HipChatNetwork.class);
    }
}

package flipboard.service;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.functions.Func1;

/**
 * Lets through only a fetched first-launch feed file that has contents.
 */
public class UserFirstLaunchFileFilter implements Func1<Response<ResponseBody>, Boolean> {
    final User user;

    public UserFirstLaunchFileFilter(User user) {
        this.user = user;
    }

    @Override
    public Boolean call(Response<ResponseBody> response) {
        return response.isSuccessful() && response.body() != null;
    }
}

/*
 * Declares the HTTP endpoints of the Flap API as a Retrofit interface, so Retrofit generates an
 * implementation in which each method issues one request. The annotations fix the HTTP method and
 * relative path, and put each argument into the query string, a form field, a path segment, a
 * header or a raw body. All methods but fetchStaticFile return an RxJava 1 Observable, which needs
 * an RxJava call adapter on the Retrofit instance. Responses are converted into the model type in
 * each signature, except sectionSearch and fetchStaticFile, which hand back the raw ResponseBody.
 * Several methods reach the same path and differ only in the parameters they send.
 */
package flipboard.service;

import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.ShareWithCommentResult;
import flipboard.model.UserInfo;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.ServerTopicPickerResponse;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit interface for flap network call
 */
public interface FlapNetwork {

    @POST("v1/social/unreadCount/{uid}")
    @FormUrlEncoded
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service,
                                        @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service,
                                          @Query("username") String username);

    /**
     * The path already carries states=user, and Retrofit appends revisions after it, giving for
     * example ?states=user&revisions=3.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    /**
     * type fills the path segment, so type "comments" reaches the same path as getComments and
     * "commentary" the same path as commentary, with pageKey also sent.
     */
    @GET("v1/social/{type}/{uid}")
    Observable<CommentaryResult> fullCommentary(
            @Path("type") String type,
            @Query("pageKey") String pageKey,
            @Query("oid") List<String> id);

    /**
     * global goes out as the text true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(
            @Query("oid") List<String> ids,
            @Query("global") boolean global
    );

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(
            @Query("oid") String id);

    /**
     * Each MentionLink becomes its own link field, turned into text by Retrofit's string
     * conversion; an empty list sends no link field at all.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String oid,
                                                              @Field("text") String text,
                                                              @Field("link") List<MentionLink> mentionLinks);

    /**
     * The comment id is sent under the field name target, not commentId.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String oid, @Field("target") String commentId);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String oid, @Query("vote") String vote);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    /**
     * Every board id becomes a separate boardId parameter, so several boards go out in one
     * request.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlapObjectResult> deleteBoards(@Query("boardId") List<String> boardIds);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> serviceUserId, @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(
            @Query("service") String service
    );


    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width,
                                                     @Query("height") int height,
                                                     @Query("reserved") String nick,
                                                     @Body RequestBody body);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String ownerId);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String magazineId);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * Returns the undecoded ResponseBody, which the caller must parse and close.
     * categories=medium2 is fixed in the path, and auid is sent as see_more.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearch(@Query("q") String query, @Query("see_more") String auid);

    /**
     * Returns a Call, so nothing is sent until the caller runs execute() or enqueue(). A null etag
     * or modified value leaves that header out, and with both null the request is unconditional;
     * with them set, the server can answer 304 Not Modified.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String file, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String modified, @Query("lang") String lang, @Query("locale") String locale);

    @GET("v1/social/recommendedTopics/{uid}")
    Observable<ServerTopicPickerResponse> getRecommendedTopics(
            @Query("topic") String topic,
            @Query("picker") boolean isTopicPicker,
            @Query("limit") int limit
    );

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean isPrivate);

    /**
     * initialSections repeats addSection once per element; a null list adds nothing.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(
            @Query("title") String title,
            @Query("rootTopic") String topic,
            @Query("addSection") List<String> initialSections);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards();

    /**
     * Shares the updateBoard path with updateBoardRemoveSection; only the query key differs,
     * addSection here and removeSection there.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(
            @Query("boardId") String boardId,
            @Query("addSection") String sectionId
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(
            @Query("boardId") String boardId,
            @Query("removeSection") String sectionId
    );

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String token);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("registrationId") String token);

    /**
     * All four flag methods call the flagItem path and differ only in the parameters they send.
     * flagComment adds commentid, flagMagazine sends only section and type, and flagItem and
     * flagUser send the same four.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid,
                                                  @Query("section") String section,
                                                  @Query("url") String url,
                                                  @Query("type") String type,
                                                  @Query("commentid") String commentId
    );

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid,
                                               @Query("section") String section,
                                               @Query("url") String url,
                                               @Query("type") String type
    );

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String section,
                                                   @Query("type") String type
    );

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagUser(@Query("oid") String oid,
                                               @Query("section") String section,
                                               @Query("url") String url,
                                               @Query("type") String type
    );

    /**
     * ts goes out as a decimal long and undo as true or false; positivePreferences takes the same
     * arguments on its own path.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type,
                                                     @Query("entity") String entity,
                                                     @Query("context") String context,
                                                     @Query("ts") long timestamp,
                                                     @Query("undo") boolean undo
    );

    @GET("v1/flipboard/positivePreferences/{uid}")
    Observable<FlapObjectResult> positivePreferences(@Query("type") String type,
                                                     @Query("entity") String entity,
                                                     @Query("context") String context,
                                                     @Query("ts") long timestamp,
                                                     @Query("undo") boolean undo
    );

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    /**
     * The token travels as an SL-Token header rather than a form field; a null token leaves the
     * header out.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(@Field("email") String email,
                                 @Field("realName") String realName,
                                 @Field("password") String password,
                                 @Field("image") String image,
                                 @Field("from") String from,
                                 @Header("SL-Token") String token);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service,
                                           @Field("access_token") String accessToken,
                                           @Field("api_server_url") String apiServerUrl);

    /**
     * Sends the same three fields as loginWithSsoToken, but to the connectWithSSOWithToken path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service,
                                             @Field("access_token") String accessToken,
                                             @Field("api_server_url") String apiServerUrl);

    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(
            @Field("sectionid") String sectionId,
            @Field("title") String title,
            @Field("imageUrl") String imageUrl,
            @Field("createAction") String createAction
    );

    /**
     * Uses the same path as follow, but with a single serviceUserid string and no username.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followFlipboard(
            @Query("serviceUserid") String userId,
            @Query("service") String service
    );

    /**
     * target repeats once per recipient and link once per MentionLink; fields passed as null are
     * dropped from the form.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(@Field("message") String message,
                                                 @Field("service") String service,
                                                 @Field("url") String url,
                                                 @Field("sectionid") String sectionid,
                                                 @Field("target") List<String> target,
                                                 @Field("link") List<MentionLink> mentionLinks);


    /**
     * Takes the same text, url, sectionid and target shape as compose, without service or link.
     */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment/{uid}")
    Observable<ShareWithCommentResult> shareWithComment(@Field("text") String text,
                                                        @Field("url") String url,
                                                        @Field("sectionid") String sectionid,
                                                        @Field("target") List<String> target);
}

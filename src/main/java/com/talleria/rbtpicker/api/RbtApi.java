/*
 * Declares the remote calls as a Retrofit interface, made into a working implementation by the
 * RestAdapter that RbtApiEndpoint builds, so every call passes through CustomOkClient and
 * CustomErrorHandler. Several endpoints come in more than one style. A void method with a Callback
 * runs asynchronously and delivers to the callback, a plain return type blocks the calling thread,
 * and an Observable result delivers through RxJava. @FormUrlEncoded methods send their @Field
 * values as a form body, while @Query values are appended to the URL after any fixed parameters
 * written in the path.
 */
package com.talleria.rbtpicker.api;

import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.model.AuthenticateSdk;
import com.talleria.rbtpicker.model.BannerAnswer;
import com.talleria.rbtpicker.model.BlackListAnswer;
import com.talleria.rbtpicker.model.GetCategoriesCapsule;
import com.talleria.rbtpicker.model.GetFAQ;
import com.talleria.rbtpicker.model.GetListResult;
import com.talleria.rbtpicker.model.GetPlacementsCapsule;
import com.talleria.rbtpicker.model.IsSubscriber;
import com.talleria.rbtpicker.model.RbtAnswer;
import com.talleria.rbtpicker.model.SearchArtistAnswer;
import com.talleria.rbtpicker.model.SearchToneAnswer;
import com.talleria.rbtpicker.model.SettingsAnswer;
import com.talleria.rbtpicker.model.SimpleRbtsAnswer;
import com.talleria.rbtpicker.model.UploadCapsule;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import rx.Observable;

public interface RbtApi {

  /**
   * The same authorize endpoint appears in all three call styles; the synchronous one reports
   * failures by throwing rather than through a callback.
   */
  @FormUrlEncoded @POST("/authorize")
  void authorize(@Field("agent") String agent, @Field("apikey")
      String apiKey, @Field("apipass") String apiPass, Callback<AuthResult> callback);

  @FormUrlEncoded @POST("/authorize")
  AuthResult syncAuthorize(@Field("agent") String agent, @Field("apikey")
      String apiKey, @Field("apipass") String apiPass);

  @FormUrlEncoded @POST("/authorize")
  Observable<AuthResult> obsAuthorize(@Field("agent") String agent, @Field("apikey")
  String apiKey, @Field("apipass") String apiPass);

  @POST("/mobile/SubscribeUser")
  void subscribeUser(Callback<AuthResult> callback);

  @FormUrlEncoded @POST("/mobile/authenticateSDK")
  void authenticate(@Field("token") String token, @Field("newSDK") String newSDK,
      @Field("enableGift") String enableGift,
      Callback<AuthenticateSdk> callback);

  /**
   * enableGift is passed as a string query value here, just as it is sent as a string form field
   * in authenticate.
   */
  @GET("/mobile/IsSubscriber") void isSubscriber(@Query("enableGift") String enableGift,
      Callback<IsSubscriber> serviceResponse);

  /**
   * Always requests the first page of up to 100 results, and keyword is added to the fixed
   * parameters. Only the type value and the response class differ from obsSearchArtists.
   */
  @GET("/mobile/Search?page=1&rbtperpage=100&type=1")
  Observable<SearchToneAnswer> obsSearchTones(@Query("keyword") String keyword);

  @GET("/mobile/Search?page=1&rbtperpage=100&type=2")
  Observable<SearchArtistAnswer> obsSearchArtists(@Query("keyword") String keyword);

  @GET("/mobile/GetRbtsBySingerName?rbtperpage=100")
  Observable<SearchToneAnswer> obsGetRbtsBySingerName(@Query("singername") String singername);

  @GET("/mobile/GetBoughtRbts") void getBoughtRbts(Callback<SimpleRbtsAnswer> serviceResponse);

  @GET("/mobile/GetBoughtRbts")
  Observable<SimpleRbtsAnswer> obsGetBoughtRbts();

  @GET("/mobile/getLikedRBTs") Observable<SimpleRbtsAnswer> obsGetLikedRbts();

  @GET("/mobile/GetAds?placement=mobile.frontpage") void getBanners(Callback<BannerAnswer> cb);

  @GET("/mobile/GetAds?placement=mobile.frontpage") Observable<BannerAnswer> obsGetBanners();

  @GET("/mobile/GetCustomCategories") void getCategories(Callback<GetCategoriesCapsule> cb);

  @GET("/mobile/GetCustomCategories")
  Observable<GetCategoriesCapsule> obsGetCategories(@Query("categoryPlacementName") String categoryPlacementName);

  @GET("/mobile/GetPlacementListsInfo?placement=mobile.frontpage")
  void getPlacementLists(Callback<GetPlacementsCapsule> cb);

  @GET("/mobile/GetPlacementListsInfo?placement=mobile.frontpage")
  Observable<GetPlacementsCapsule> obsGetPlacementLists();

  /**
   * The text metadata travels in the query string, while only the file is sent as a multipart
   * part.
   */
  @Multipart @POST("/mobile/UploadTone") void uploadTone(@Query("toneName") String toneName,
      @Query("singerName") String singerName, @Query("uploadType") String uploadType,
      @Query("toneValidDay") String toneValidDay, @Part("file") TypedFile file,
      Callback<UploadCapsule> toneCallback);

  @FormUrlEncoded @POST("/mobile/BuyRBT") void buyRbt(@Field("toneid") String toneid,
      Callback<AuthResult> callback);

  @FormUrlEncoded @POST("/mobile/DeleteRBT")
  void deleteRbt(@Field("personid") String personId, Callback<AuthResult> response);

 /**
  * Retrofit sends one msisdns field for each list entry, while rbts is a single string value.
  */
 @FormUrlEncoded @POST("/mobile/SetRBT")
  void setRbt(@Field("rbts") String rbtIds, @Field("timetype") String timeType,
      @Field("startdate") String startDate, @Field("enddate") String endDate,
      @Field("msisdns") List<String> msisdns, Callback<AuthResult> calllback);

  @FormUrlEncoded @POST("/mobile/SetBlackListSetting") Observable<AuthResult> obsSetBlackList(@Field("msisdn") String msisdn);

  @GET("/mobile/GetBlackListSettings") Observable<BlackListAnswer> obsGetBlackList();

  @FormUrlEncoded @POST("/mobile/DeleteBlackListSetting")
  Observable<AuthResult> obsDeleteBlackList(@Field("usersetid") String usersetid);


  @FormUrlEncoded @POST("/mobile/SetRBT") Observable<AuthResult> obsSetRbt(@Field("rbts") String rbtIds,
      @Field("timetype") String timeType, @Field("startdate") String startDate,
      @Field("enddate") String endDate, @Field("msisdns") List<String> msisdns);


  @FormUrlEncoded @POST("/mobile/BuyRBT") Observable<AuthResult> obsBuyRbt(@Field("toneid") String toneid);

  @FormUrlEncoded @POST("/mobile/DeleteRBT")
  Observable<AuthResult> obsDeleteRbt(@Field("personid") String personId);

  /**
   * getRbt and getRbtNew differ only in path; both take the same toneid query and deserialise into
   * RbtAnswer.
   */
  @GET("/mobile/GetRbtInfo") Observable<RbtAnswer> getRbt(@Query("toneid") long toneid);

  @GET("/mobile/GetRbt") Observable<RbtAnswer> getRbtNew(@Query("toneid") long toneid);



  @GET("/mobile/GetList")
  Observable<GetListResult> obsGetList(@Query("id") int id);

  /**
   * The same GetSettings path is read as AuthResult here but as SettingsAnswer by obsGetSettings,
   * so the two give different views of one body.
   */
  @GET("/mobile/GetSettings") void getSettings(Callback<AuthResult> callback);

  @GET("/mobile/GetSettings") Observable<SettingsAnswer> obsGetSettings();


  @GET("/mobile/GetAgreementForm") void getUserAggreement(Callback<AuthResult> callback);

  @FormUrlEncoded @POST("/mobile/DeleteSetting") Observable<AuthResult> obsDeleteSetting(@Field("settingid") String id);

  @FormUrlEncoded @POST("/mobile/SendFeedback") Observable<AuthResult> sendMessage(@Field("email") String email,
                                  @Field("usermsisdn") String usermsisdn,
                                  @Field("message") String message);


  @GET("/mobile/GetFAQsContent") void getFaq(Callback<GetFAQ> getFaq);


  /**
   * Liking and unliking use GET with a toneId query, spelled differently from the toneid used by
   * the other tone calls.
   */
  @GET("/mobile/unlikeRBT")  Observable<AuthResult>  obsUnlikeRbt(@Query("toneId") String toneId);

  @GET("/mobile/likeRBT")  Observable<AuthResult>  obsLikeRbt(@Query("toneId") String toneId);

}

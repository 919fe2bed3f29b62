/*
 * Declares the Retrofit endpoints the engine calls. Each endpoint is a POST whose reply comes back
 * as an RxJava 1 Observable, which issues the request when subscribed. Most calls take a Gson
 * JsonObject body and a relative path that is resolved against the client's base URL. The v2 call
 * instead sends a typed SideMlRequest with an x-api-key header. The last three calls are given a
 * full target URL on every request.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network;

import com.google.gson.JsonObject;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.Response;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.SideMlRequest;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.SideMlResponse;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface ApiService {

    @POST("items/sms")
    Observable<Response> sendSMS(@Body JsonObject request);

    @POST("items/fetchSmsStatus")
    Observable<Response> fetchSmsStatus(@Body JsonObject request);

    @POST("items/what3word")
    Observable<Response> fetchWhat3WordLocation(@Body JsonObject request);

    @POST("items/email")
    Observable<Response> sendEmail(@Body JsonObject request);

    @POST("items/config")
    Observable<Response> checkConfigure(@Body JsonObject jsonResponse );

    @POST("items/insertIncident")
    Observable<Response> insertIncident(@Body JsonObject request);

    @POST("items")
    Observable<Response> sideMlPythonApi(@Body JsonObject request);

    /**
     * The body is serialized from SideMlRequest's annotated fields, and the reply must be a JSON
     * array, which is parsed into a list of SideMlResponse.
     */
    @POST("incidents/v2")
    Observable<List<SideMlResponse>> sideMlPythonAPIv2(@Header("x-api-key")String apiKey, @Body SideMlRequest request);

    @POST("items/updateTotalAlerts")
    Observable<Response> updateTotalAlerts(@Body JsonObject request);

    @POST("items/insertActivity")
    Observable<Response> insertActivityHistory(@Body JsonObject request);

    @POST("items/updateActivity")
    Observable<Response> updateActivityHistory(@Body JsonObject request);


    @POST
    Observable<Response> webHook(@Url String url, @Body JsonObject request);

    @POST
    Observable<Object> slack(@Url String url, @Body JsonObject request);

    @POST
    Observable<Response> exceptionHandler (@Url String url, @Body JsonObject request);

}

/*
 * Retrofit endpoints that take their whole URL and headers from the caller at each call. One sends
 * parameters as query values and the other posts them as the request body, returning a list of Ime
 * records.
 */
package com.rensanor.bgaqrcode.model.api;

import com.rensanor.bgaqrcode.model.entity.Ime;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {

    @GET
    Call<Map> getVerifyModel(@Url String url, @HeaderMap Map<String, String> header, @QueryMap Map<String, String> param);

    @POST
    Call<List<Ime>> getImeList2(@Url String url, @HeaderMap Map<String, String> header, @Body() Map<String, String> param);

}

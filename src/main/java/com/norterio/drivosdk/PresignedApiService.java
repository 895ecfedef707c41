/*
 * Retrofit endpoints, declared with Kotlin continuation parameters so that each is a suspend call,
 * for fetching the SDK config, requesting and refreshing presigned URLs, and fetching from or
 * uploading to full URLs. Config and presigned calls send X-Token and X-Beacon headers, and the
 * config call adds X-Beacon-Version.
 */
package com.norterio.drivosdk;

import com.norterio.drivosdk.data.model.remote.config.SDKConfig;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRefreshRequestDto;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRequestDto;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedResponseDto;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlTripDto;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface PresignedApiService {
    /**
     * Streaming keeps Retrofit from buffering the whole body, so the caller must read and close
     * the ResponseBody.
     */
    @GET
    @Streaming
    Object fetchUrl(@Url String url, Continuation<? super Response<ResponseBody>> continuation);

    @GET("sdkconfig")
    Object getSdkConfig(@Header("X-Token") String token, @Header("X-Beacon") String beacon, @Header("X-Beacon-Version") String beaconVersion, Continuation<? super SDKConfig> continuation);

    @POST("presignedUrls")
    Object presignedUrls(@Body PresignedRequestDto presignedRequestDto, @Header("X-Token") String token, @Header("X-Beacon") String beacon, Continuation<? super PresignedResponseDto> continuation);

    /**
     * Sends the raw body to the given full URL with no token headers; the suspend result carries
     * no data.
     */
    @PUT
    Object putData(@Url String url, @Body RequestBody body, Continuation<? super Unit> continuation);

    @POST("presignedUrls/refresh")
    Object refreshPresignedUrls(@Body PresignedRefreshRequestDto presignedRefreshRequestDto, @Header("X-Token") String token, @Header("X-Beacon") String beacon, Continuation<? super PresignedUrlTripDto> continuation);
}

package com.norterio.drivosdk;

import com.norterio.drivosdk.data.model.remote.config.SDKConfig;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRefreshRequestDto;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRequestDto;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedResponseDto;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlTripDto;

/**
 * Every call suspends through its trailing Continuation. Annotated paths resolve against the
 * client's base URL.
 */
public interface PresignedApiService {
    /**
     * Takes a full URL instead of a path. The body is streamed rather than buffered.
     */
    @HttpGet
    @StreamingResponse
    Object fetchUrl(@DynamicUrl String url, Continuation<? super HttpResponseBody> continuation);

    @HttpGet("sdkconfig")
    Object getSdkConfig(@HeaderParam("X-Token") String token, @HeaderParam("X-Beacon") String beacon, @HeaderParam("X-Beacon-Version") String beaconVersion, Continuation<? super SDKConfig> continuation);

    @HttpPost("presignedUrls")
    Object presignedUrls(@RequestBodyParam PresignedRequestDto presignedRequestDto, @HeaderParam("X-Token") String token, @HeaderParam("X-Beacon") String beacon, Continuation<? super PresignedResponseDto> continuation);

    /**
     * Uploads to a full URL, such as one returned by presignedUrls. No token headers are sent.
     */
    @HttpPut
    Object putData(@DynamicUrl String url, @RequestBodyParam HttpRequestBody body, Continuation<? super Unit> continuation);

    @HttpPost("presignedUrls/refresh")
    Object refreshPresignedUrls(@RequestBodyParam PresignedRefreshRequestDto presignedRefreshRequestDto, @HeaderParam("X-Token") String token, @HeaderParam("X-Beacon") String beacon, Continuation<? super PresignedUrlTripDto> continuation);
}

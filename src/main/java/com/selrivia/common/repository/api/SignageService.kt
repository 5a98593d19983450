/*
 * Declares the HTTP endpoints that a signage device calls, for Retrofit to implement: token and
 * registration, timelines, dashboard, state, logs and task results. Each suspend method is one
 * request on a path relative to Retrofit's base URL, and {id} is filled from its Long argument.
 * Most calls pass the caller's token through unchanged as the Authorization header value.
 */
package com.selrivia.common.repository.api

import com.selrivia.common.repository.models.AuthRequest
import com.selrivia.common.repository.models.AuthResponse
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.InstanceState
import com.selrivia.common.repository.models.LogRequest
import com.selrivia.common.repository.models.RegRequest
import com.selrivia.common.repository.models.RegResponse
import com.selrivia.common.repository.models.StatusResponse
import com.selrivia.common.repository.models.TaskResult
import com.selrivia.common.repository.models.Timeline
import com.selrivia.common.repository.models.VersionResponseModel

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface SignageService {
    @GET("device/google_play_version")
    suspend fun getGPlastVersionNum(
        @Header("Authorization") apiToken: String): VersionResponseModel

    /**
     * GET and POST on current_state share one path; this GET declares no result, so the call
     * returns Unit.
     */
    @GET("device/current_state")
    suspend fun getState(@Header("Authorization") apiToken: String)


    @POST("oauth/token")
    suspend fun authorize(@Body authRequest: AuthRequest): AuthResponse

    @POST("device/logs")
    suspend fun log(@Body msg: LogRequest,
                    @Header("Authorization") apiToken: String
    ): StatusResponse


    /**
     * This uses the same path as log but sends a multipart body, such as the part that
     * FileUtils.createRequestBodyFile builds.
     */
    @Multipart
    @POST("device/logs")
    suspend fun sendArchiveLogs(@Part listFiles: MultipartBody.Part,
                                @Header("Authorization") apiToken: String
    ): StatusResponse

    /**
     * For example, getPlaylist(42, token) requests device/playlists/42.
     */
    @GET("device/playlists/{id}")
    suspend fun getPlaylist(
            @Path("id") playListId: Long,
            @Header("Authorization") apiToken: String
    ): Timeline

    @GET("device/mediaplans/{id}")
    suspend fun getMediaplan(
            @Path("id") mediaPlanId: Long,
            @Header("Authorization") apiToken: String
    ): Timeline

    /**
     * Demo content and the v2 dashboard are requested without an Authorization parameter.
     */
    @GET("device/media/initplaylist/{id}")
     suspend fun getDemoContent(@Path("id") contentId: Long): Timeline


    @GET("v2/device/dashboard")
    suspend fun getDashboard(): Dashboard

    /**
     * The three task calls differ only in their last path segment (receive, fail, complete) and
     * post the same TaskResult body.
     */
    @POST("device/tasks/{id}/receive")
    suspend fun taskIsReceived(
            @Path("id") taskId: Long,
            @Body taskResult: TaskResult,
            @Header("Authorization") apiToken: String): StatusResponse

    @POST("device/tasks/{id}/fail")
    suspend fun taskIsFailed(
            @Path("id") taskId: Long,
            @Body taskResult: TaskResult,
            @Header("Authorization") apiToken: String): StatusResponse

    @POST("device/tasks/{id}/complete")
    suspend fun taskIsCompleted(
            @Path("id") taskId: Long,
            @Body taskResult: TaskResult,
            @Header("Authorization") apiToken: String): StatusResponse


    @POST("device/registrations")
    suspend fun register(@Body regRequest: RegRequest): RegResponse

    @POST("device/current_state")
    suspend fun sendState(
        @Body instanceState: InstanceState,
        @Header("Authorization") apiToken: String
    ): StatusResponse

    /**
     * This default method makes no request and always returns the fixed number.
     */
    fun getCurrentLastVersionNum(): Int = 10000

}

package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.JsonObject
import com.server.auditor.ssh.client.app.repository.InAppNotificationsApiRepository
import com.server.auditor.ssh.client.app.passwordstrength.CryptoMigrationUseCase
import com.server.auditor.ssh.client.app.repository.NewCryptoCodeRepo
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameModel
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameResponse
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel
import com.server.auditor.ssh.client.synchronization.api.models.user.User
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel
import okhttp3.ResponseBody
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeactivateTeamRequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Every call of the app's sync server. Paths are relative to the base URL that RetrofitHelper reads from its
 * setting; the replacement server in stubs/ (syncserver.SyncServer) answers exactly these.
 * Calls under account/ before login go through RetrofitHelper.getSyncRestInterface(), all others through
 * getAuthSyncRestInterface(apiKey), which sends "Authorization: ApiKey <username>:<key>".
 */
interface SyncRestInterface {

    // ---- account (no key yet) ----

    /** 200 ApiKey; 487 UserLoginErrorModel (two-factor code); 490 MinimalVersionErrorModel; 401 UserLoginErrorModel. */
    @POST("api/v1/account/login/")
    fun login(@Body user: UserAuthModel): Call<ApiKey>

    /** 201 on success; 400 field errors; 490 MinimalVersionErrorModel. */
    @POST("api/v1/account/register/")
    fun register(@Body user: User): Call<ResponseBody>

    /** 200 {"result": true when the name is free}; 400 CheckUsernameBadRequest. */
    @POST("api/v1/account/check-username/")
    fun checkUsername(@Body model: CheckUsernameModel): Call<CheckUsernameResponse>

    /** 201 when the instructions are sent. */
    @POST("api/v1/account/reset-password/")
    fun resetPassword(@Body body: Map<String, String>): Call<ResponseBody>

    /** 200 {"is_team_member", "unsynced_data_count"} for the credentials; else a login error body. */
    @POST("api/v1/account/team-membership/")
    fun checkTeamMembership(@Body user: UserAuthModel): Call<JsonObject>

    // ---- account (with key) ----

    @POST("api/v1/account/logout/")
    fun logout(): Call<ResponseBody>

    /** 200 changed; 400 ChangeEmailErrorModel field errors; 487 two-factor code needed or wrong. */
    @PUT("api/v1/account/change-email/")
    fun changeEmail(@Body model: ChangeEmailModel): Call<ResponseBody>

    /** 200 changed; 400 wrong old password. */
    @POST("api/v1/account/change-password/")
    fun changePassword(@Body model: ChangePasswordModel): Call<ApiKey>

    @GET("api/v1/account/")
    fun getBulkAccount(): Call<BulkAccountResponse>

    /** 200 when the account keeps this device's push token {"push_token"}. */
    @PUT("api/v1/account/push-token/")
    fun sendPushToken(@Body body: Map<String, String>): Call<ResponseBody>

    @GET("api/v1/account/notifications/")
    suspend fun requestInAppMessages(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<InAppNotificationsApiRepository.InAppMessageResponse>

    // ---- crypto ----

    /** 200 {"now", "next_retry_available_at"}; 429 {"detail": "... <seconds> ..."}. */
    @POST("api/v1/crypto/verification-code/")
    suspend fun requestSendingVerificationCode(): Response<NewCryptoCodeRepo.VerificationCodeResponse>

    /** 200 ApiKey (new password in force); 400 {"detail": "invalid" | "expired"}. */
    @POST("api/v1/crypto/migrate/")
    suspend fun migrateToNewCrypto(@Body model: CryptoMigrationUseCase.MigrationModel): Response<ApiKey>

    /** 201 created; 400 a key set already exists. */
    @POST("api/v1/crypto/personal-keyset/")
    fun postPersonalKeySet(@Body keySet: EncryptedPersonalKeySet): Call<EncryptedPersonalKeySet>

    @GET("api/v1/crypto/personal-keyset/")
    fun getPersonalKeySet(): Call<EncryptedPersonalKeySet>

    /** 404 when the team has no key yet. */
    @GET("api/v1/team/encryption-key/")
    fun getTeamEncryptionKey(): Call<EncryptedEncryptionKey>

    @POST("api/v1/team/encryption-key/")
    fun postTeamEncryptionKey(@Body key: NewEncryptedEncryptionKey): Call<ResponseBody>

    @GET("api/v1/team/encryption-keys/")
    fun getTeamEncryptionKeys(): Call<EncryptedKeysCollection>

    @GET("api/v1/team/member-public-keys/")
    fun requestMemberPublicKeys(): Call<TeamMemberPublicKeyCollection>

    // ---- team ----

    @GET("api/v1/team/members/")
    suspend fun requestTeamMembersAndInvites(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): TeamMemberPageResponse

    /** 201 BulkAccountResponse; 400 CreateTeamErrorResponse. */
    @POST("api/v1/team/trial/")
    suspend fun postCreateTeamForTrial(@Body request: CreateTeamTrialRequest): Response<BulkAccountResponse>

    /** The items this account shares with its team, in full form. */
    @GET("api/v1/team/shared-data/")
    suspend fun requestUserSharedDataForDeactivate(): BulkModelFullData

    /** Leaves the team trial: the items sent back become the account's own. */
    @POST("api/v1/team/deactivate/")
    suspend fun postDeactivateTeamTrial(@Body body: DeactivateTeamRequestBody): BulkAccountResponse

    /** Mails the team-creation instructions to the given manager: 201; 400 {"email": [...]}. */
    @FormUrlEncoded
    @POST("api/v1/team/creation-instructions/")
    fun requestTeamCreationInstructions(@Field("email") email: String): Call<ResponseBody>

    // ---- bulk sync ----

    /**
     * Uploads the "*_set" lists. New items carry "local_id", known ones "id"; a reference is a server id or
     * "<set>/<local_id>" of an item in the same body. 200 {"<set>": [{"local_id", "id", "updated_at"}], "now"};
     * 400 {"errors": [BulkBadRequest]} when an item conflicts with the server.
     */
    @POST("api/v1/sync/bulk/")
    fun postBulk(@Body body: JsonObject): Call<JsonObject>

    /** Every item changed after "since" (all when null), each in full form: "id", "updated_at", references as {"id"}. */
    @GET("api/v1/sync/bulk/")
    fun getBulk(@Query("since") since: String?): Call<JsonObject>
}

/*
 * Declares the app's HTTP endpoints as a Retrofit interface, where each suspend function maps to
 * one request and Retrofit generates the implementation. Each call suspends until the reply
 * arrives, then returns the converted response body. For a non-2xx status, Retrofit throws an
 * HttpException instead of returning. Values in braces in a path come from the matching @Path
 * argument. Nullable @Query arguments default to null, and Retrofit leaves a null query parameter
 * out of the URL.
 */
package com.example.edulearn.data.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The paths have no leading slash, so they resolve against the base URL's path; that base URL must
 * end with a slash.
 */
interface ApiService {
    @POST("api/auth/register")
    suspend fun authRegister(@Body request: AuthRegisterRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun authLogin(@Body request: AuthLoginRequest): AuthResponse

    @GET("api/auth/me")
    suspend fun authMe(): AuthResponse

    @PUT("api/auth/course")
    suspend fun setCourse(@Body request: SetCourseRequest): SetCourseResponse

    @GET("api/curriculum")
    suspend fun getCurriculum(): CurriculumResponse

    @POST("api/progress")
    suspend fun postProgress(@Body progress: ProgressRequest): GenericResponse

    /**
     * Retrofit URL-encodes the deviceId before putting it into the path, so "a/b" is sent as
     * "a%2Fb" rather than as an extra path segment.
     */
    @GET("api/progress/{deviceId}")
    suspend fun getProgress(@Path("deviceId") deviceId: String): ProgressResponse

    @GET("api/progress/{deviceId}/summary")
    suspend fun getStudentSummary(@Path("deviceId") deviceId: String): StudentSummaryResponse

    // Catch-up
    @GET("api/catchup/subjects")
    suspend fun getCatchUpSubjects(): CatchUpSubjectsResponse

    /**
     * With family null the request is api/catchup/topics/{subject} with no query; with family "x"
     * it gains "?family=x".
     */
    @GET("api/catchup/topics/{subject}")
    suspend fun getCatchUpTopics(
        @Path("subject") subject: String,
        @Query("family") family: String? = null
    ): CatchUpTopicsResponse

    @POST("api/catchup/match")
    suspend fun postCatchUpMatch(@Body request: CatchUpMatchRequest): CatchUpMatchResponse

    /**
     * This call sends both a path identifier and a JSON-style body; each must be supplied because
     * neither parameter is nullable.
     */
    @POST("api/catchup/diagnostic/{deviceId}")
    suspend fun postCatchUpDiagnostic(
        @Path("deviceId") deviceId: String,
        @Body request: CatchUpDiagnosticRequest
    ): CatchUpDiagnosticResponse

    @GET("api/catchup/plan/{deviceId}")
    suspend fun getCatchUpPlans(@Path("deviceId") deviceId: String): CatchUpPlansResponse

    @POST("api/catchup/plan/{deviceId}")
    suspend fun postCatchUpPlan(
        @Path("deviceId") deviceId: String,
        @Body request: CatchUpPlanRequest
    ): CatchUpPlanResponse

    /**
     * This goes to the "/advance" sub-path of the same plan URL used by the get and post plan
     * calls.
     */
    @POST("api/catchup/plan/{deviceId}/advance")
    suspend fun postCatchUpAdvance(
        @Path("deviceId") deviceId: String,
        @Body request: CatchUpAdvanceRequest
    ): CatchUpAdvanceResponse

    @GET("api/catchup/approach-profile/{deviceId}")
    suspend fun getApproachProfile(@Path("deviceId") deviceId: String): ApproachProfileResponse

    /**
     * The update uses the same response type as the read at the same path.
     */
    @POST("api/catchup/approach-profile/{deviceId}")
    suspend fun postApproachProfile(
        @Path("deviceId") deviceId: String,
        @Body request: ApproachProfileUpdateRequest
    ): ApproachProfileResponse

    @POST("api/events")
    suspend fun postEvent(@Body event: EventRequest): GenericResponse

    @POST("api/students")
    suspend fun createStudent(@Body request: StudentCreateRequest): StudentResponse

    @GET("api/students/{id}")
    suspend fun getStudent(@Path("id") studentId: String): StudentResponse

    /**
     * PATCH carries a StudentPatchRequest, while creation posts a separate StudentCreateRequest
     * type.
     */
    @PATCH("api/students/{id}")
    suspend fun patchStudent(
        @Path("id") studentId: String,
        @Body request: StudentPatchRequest
    ): StudentResponse

    @DELETE("api/students/{id}")
    suspend fun deleteStudent(@Path("id") studentId: String): GenericResponse

    @GET("api/assembly/today")
    suspend fun getAssemblyToday(): AssemblyResponse

    // Learning Passport — a student's skills and artifacts.
    @GET("api/passport/{studentId}")
    suspend fun getPassport(@Path("studentId") studentId: String): PassportResponse

    @POST("api/passport/{studentId}/skill")
    suspend fun postPassportSkill(
        @Path("studentId") studentId: String,
        @Body request: PassportSkillRequest
    ): GenericResponse

    @POST("api/passport/{studentId}/artifact")
    suspend fun postPassportArtifact(
        @Path("studentId") studentId: String,
        @Body request: PassportArtifactRequest
    ): GenericResponse

    // Library catalog + items
    @GET("api/library")
    suspend fun getLibrary(@Query("band") band: String? = null): LibraryListResponse

    /**
     * The slug fills a single path segment and is encoded like the other path values.
     */
    @GET("api/library/{slug}")
    suspend fun getLibraryItem(@Path("slug") slug: String): LibraryItemResponse

    // Assignments
    @GET("api/assignments/mine")
    suspend fun getMyAssignments(): AssignmentMineResponse

    @GET("api/assignments/next")
    suspend fun getNextAssignment(): AssignmentNextResponse

    @POST("api/assignments/submit")
    suspend fun submitAssignment(
        @Body request: AssignmentSubmitRequest
    ): AssignmentSubmitResponse

    // Curriculum packs
    @GET("api/packs/manifest")
    suspend fun getPackManifest(@Query("lang") lang: String? = null): PackManifestResponse

    /**
     * Passing no lang leaves it null, so Retrofit omits the query parameter.
     */
    @GET("api/packs/{packId}")
    suspend fun getPack(
        @Path("packId") packId: String,
        @Query("lang") lang: String? = null
    ): PackResponse

    // Multi-year programmes
    @GET("api/programmes/manifest")
    suspend fun getProgrammeManifest(): ProgrammeManifestResponse

    @GET("api/programmes/{programmeId}")
    suspend fun getProgramme(@Path("programmeId") programmeId: String): ProgrammeResponse

    /**
     * Both placeholders are filled by name, not by argument order; programme "p" with device "d"
     * gives api/programmes/p/progress/d.
     */
    @GET("api/programmes/{programmeId}/progress/{deviceId}")
    suspend fun getProgrammeProgress(
        @Path("programmeId") programmeId: String,
        @Path("deviceId") deviceId: String
    ): ProgrammeProgressResponse

    @GET("api/course/state")
    suspend fun getCourseState(): CourseStateResponse

    /**
     * Both query parameters are non-null, so each is always sent; pack "p1" with order 3 gives
     * api/curriculum/next?pack=p1&order=3.
     */
    @GET("api/curriculum/next")
    suspend fun getCurriculumNext(
        @Query("pack") pack: String,
        @Query("order") order: Int
    ): CurriculumNextResponse

    /**
     * The order Int is converted to text in the path, so ("p1", 3) becomes api/lesson/p1/3.
     */
    @GET("api/lesson/{packId}/{order}")
    suspend fun getGatedLesson(
        @Path("packId") packId: String,
        @Path("order") order: Int,
        @Query("lang") lang: String? = null
    ): GatedLessonResponse

    /** Fetch an issued certificate by its code. */
    @GET("api/certificates/{code}")
    suspend fun getCertificate(@Path("code") code: String): CertificateResponse

    /**
     * This returns the same CertificateResponse type as the fetch by code.
     */
    @POST("api/certificates/issue")
    suspend fun issueCertificate(
        @Body request: CertificateIssueRequest
    ): CertificateResponse
}

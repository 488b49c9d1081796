/*
 * Builds Retrofit services for APIInterface: one against Constants.API_URL that parses JSON with
 * Gson and adds request headers, and one against Constants.GIF_URL that hands responses back as
 * plain strings. Both properties are computed getters with no backing field, so every read builds
 * a new OkHttpClient and Retrofit instance. The main client's interceptor reads the token from
 * preferences on each request, so a token saved between calls takes effect on the next request.
 */
package com.taltadex.kidzoon.netUtils

import com.taltadex.htfnew.utils.AppPreferences
import com.taltadex.kidzoon.utils.AppSession
import com.taltadex.kidzoon.utils.AppUtils
import com.taltadex.kidzoon.utils.Constants
import com.taltadex.kidzoon.utils.MyApplication
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object AppClient {

    val client: APIInterface
        get() {
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            // In debug builds the second assignment replaces the first, so logging runs at BODY;
            // other builds keep the interceptor's default level.
            if (AppUtils.isAppDebug()) {
                httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
                httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            }
            val okHttpClient = OkHttpClient().newBuilder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor { chain ->
                    val request = chain.request()
                    val original = request.newBuilder()
                        .header("X-Requested-With", "XMLHttpRequest")

                    // the stored token wins; the session token is only used when none is stored
                    val storedToken = AppPreferences.getInstance(MyApplication.getInstance()).getFromPreference(Constants.KEY_TOKEN)
                    // A stored token of five characters or fewer sends no Authorization header at
                    // all, and the session token is not tried in that case either; for example a
                    // stored "abc" leaves the request without a token.
                    if (storedToken != null) {
                        if (storedToken.length > 5)
                            original.header("Authorization", "Bearer $storedToken")
                    } else {
                        if (AppSession.userToken.length > 5)
                            original.header("Authorization", "Bearer " + AppSession.userToken)

                    }
                    chain.proceed(original.build())
                }.connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()

            val retrofit = Retrofit.Builder().baseUrl(Constants.API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build()


            return retrofit.create(APIInterface::class.java)
        }

    val tenorClient: APIInterface
        get() {
            // Here the level is set in every build, and the second setLevel replaces the first, so
            // this client always logs at BODY.
            val httpLoggingInterceptor = HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.HEADERS)
                    .setLevel(HttpLoggingInterceptor.Level.BODY)

            // This client has no header interceptor, so requests to GIF_URL carry neither
            // X-Requested-With nor an Authorization token.
            val okHttpClient = OkHttpClient().newBuilder()
                    .addInterceptor(httpLoggingInterceptor).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()

            val retrofit = Retrofit.Builder().baseUrl(Constants.GIF_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build()


            return retrofit.create(APIInterface::class.java)
        }

}

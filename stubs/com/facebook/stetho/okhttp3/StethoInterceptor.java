/*
 * Stand-in for Stetho's okhttp3 StethoInterceptor. Not the library's code: written for this project
 * from how the app uses it. With no developer tools attached it reports nothing and passes each
 * request on unchanged.
 */
package com.facebook.stetho.okhttp3;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class StethoInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}

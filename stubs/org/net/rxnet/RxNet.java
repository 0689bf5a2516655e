// Stand-in for RxNet (org.net.rxnet, never published): own code, written from the app's calls,
// over the real Retrofit 2, OkHttp 3, Gson and RxJava 2 call adapter.
// RxNet.init(context)...build() configures one Retrofit; RxNet.create(Service.class) returns the
// service. The returned object resolves the Retrofit service of the latest build() on each call,
// so services created before init, or kept across a new init (tests), use the current settings.
package org.net.rxnet;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.net.rxnet.model.HttpParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds one Retrofit over OkHttp: common params become headers on every request, with non-ASCII
 * values URL-encoded; debug adds a request and response log; given certificates become the only
 * trusted roots, in a key store of just them. create returns a dynamic proxy that forwards each
 * call to the Retrofit service cached per interface, and build() clears that cache so the next
 * call uses the new Retrofit. Calling a service before any build() throws IllegalStateException,
 * while equals, hashCode and toString on the proxy are answered without Retrofit.
 */
public final class RxNet {

    private static final String TAG = "RxNet";

    private static volatile Retrofit retrofit;
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private RxNet() {
    }

    public static Builder init(Context context) {
        return new Builder(context);
    }

    /** The Retrofit implementation of {@code service}, bound to the settings of the latest build(). */
    @SuppressWarnings("unchecked")
    public static <T> T create(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                default:
                                    return "RxNet service " + service.getName();
                            }
                        }
                        try {
                            return method.invoke(current(service), args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    private static Object current(Class<?> service) {
        Retrofit r = retrofit;
        if (r == null) {
            throw new IllegalStateException("RxNet.init(context)...build() has not been called");
        }
        Object s = services.get(service);
        if (s == null) {
            s = r.create(service);
            services.put(service, s);
        }
        return s;
    }

    public static final class Builder {
        private final Context context;
        private boolean debug;
        private String baseUrl;
        private final Map<String, String> commonParams = new LinkedHashMap<>();
        private InputStream[] certificates;
        private HostnameVerifier hostnameVerifier;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /** Sent as request headers with every call. */
        public Builder setCommonParams(HttpParams params) {
            commonParams.putAll(params.getParams());
            return this;
        }

        /** Trust these certificates (X.509, PEM or DER); with none, the platform's trust store. */
        public Builder setCertificates(InputStream... certificates) {
            this.certificates = certificates;
            return this;
        }

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public void build() {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            final Map<String, String> headers = new LinkedHashMap<>(commonParams);
            client.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder request = chain.request().newBuilder();
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        if (e.getValue() != null) {
                            request.header(e.getKey(), headerValue(e.getValue()));
                        }
                    }
                    return chain.proceed(request.build());
                }
            });
            if (debug) {
                client.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Log.d(TAG, "--> " + request.method() + " " + request.url());
                        Response response = chain.proceed(request);
                        Log.d(TAG, "<-- " + response.code() + " " + request.url());
                        return response;
                    }
                });
            }
            if (certificates != null && certificates.length > 0) {
                X509TrustManager trustManager = trustManager(certificates);
                try {
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    ssl.init(null, new TrustManager[]{trustManager}, null);
                    client.sslSocketFactory(ssl.getSocketFactory(), trustManager);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            if (hostnameVerifier != null) {
                client.hostnameVerifier(hostnameVerifier);
            }
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            services.clear();
        }

        /** OkHttp accepts printable ASCII only in header values: anything else is sent URL-encoded (UTF-8). */
        private static String headerValue(String value) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c < 0x20 || c > 0x7e) {
                    try {
                        return URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return value;
        }

        private static X509TrustManager trustManager(InputStream[] certificates) {
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                int index = 0;
                for (InputStream in : certificates) {
                    keyStore.setCertificateEntry("certificate" + index++, factory.generateCertificate(in));
                    in.close();
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                TrustManager[] managers = tmf.getTrustManagers();
                if (managers.length != 1 || !(managers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected trust managers: " + Arrays.toString(managers));
                }
                return (X509TrustManager) managers[0];
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

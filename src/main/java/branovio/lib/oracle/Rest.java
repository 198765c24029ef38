/*
 * Implements the Api interface at run time with a dynamic proxy. Each method call is turned into
 * an OkHttp POST built from the method's annotations and arguments, sent with one shared client,
 * and wrapped in a Rest the caller keeps so it can cancel. Answers arrive on OkHttp's threads and
 * are passed to the ResultInterface through a main-thread Handler. The canceled flag, checked at
 * that hand-off, is what stops callbacks after cancel.
 */
package branovio.lib.oracle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import branovio.Api;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.interfaces.ApiAttributes;
import branovio.lib.oracle.interfaces.ResultInterface;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request in flight, returned by every Api call. The request runs on a background thread and
 * its callbacks on the main thread; once cancelled, none of them runs any more.
 */
public class Rest {
    /**
     * Header that carries the stored token on every request.
     */
    private static final String TOKEN = "token";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for all requests, with a 30 second connect timeout and 60 second read and write
     * timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private final ResultInterface resultInterface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so a cancel made on another thread is seen by the main-thread check in post.
     */
    private volatile boolean canceled;
    /**
     * Assigned in enqueue after onBefore, so a cancel from inside onBefore finds it null: the
     * request is still sent, but its callbacks are dropped.
     */
    private Call call;

    private Rest(ResultInterface resultInterface) {
        this.resultInterface = resultInterface;
    }

    /**
     * Returns an Api whose every call posts to its @POST URL and returns the Rest of that request.
     * The token is read from UserInstance when the call is made, so a token stored after this
     * returns still goes out with later calls.
     */
    public static Api create(final Context context) {
        return (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class<?>[]{Api.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // toString, equals and hashCode are answered by the handler itself
                if (method.getDeclaringClass() == Object.class) {
                    // Invoked on the handler, not the proxy, so these never reach send.
                    return method.invoke(this, args);
                }
                return send(context, method, args);
            }
        });
    }

    public void cancel() {
        canceled = true;
        if (call != null) {
            // OkHttp then reports a failure, which post drops because canceled is already true.
            call.cancel();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * The first argument, a ResultInterface in every call, gets the callbacks. The @JSON argument
     * becomes a JSON body and the @MULTIPART map a form; a call with neither posts no body.
     */
    private static Rest send(Context context, Method method, Object[] args) {
        RequestBody body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        // Every annotated argument is read in turn, so when several carry @JSON or @MULTIPART the
        // last one sets the body.
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof ApiAttributes.JSON) {
                    body = RequestBody.create(JSON_TYPE, BaseActivity.GSON.toJson(args[i]));
                } else if (annotation instanceof ApiAttributes.MULTIPART) {
                    body = multipart((Map<?, ?>) args[i]);
                }
            }
        }
        if (body == null) {
            // post needs a non-null body, so a call with no body argument sends an empty one.
            body = RequestBody.create(null, new byte[0]);
        }

        Request.Builder request = new Request.Builder()
                .url(url(method.getAnnotation(ApiAttributes.POST.class).value()))
                .post(body);
        // The token is read afresh on each call; a null token means no header is sent.
        String token = UserInstance.getToken(context);
        if (token != null) {
            request.header(TOKEN, token);
        }

        // The first argument of every Api method must be its ResultInterface.
        Rest rest = new Rest((ResultInterface) args[0]);
        rest.enqueue(request.build());
        return rest;
    }

    /**
     * The system property "api", when set, replaces Api.API at the start of the URL, so
     * "http://127.0.0.1:8080" turns API + "/upload" into "http://127.0.0.1:8080/upload".
     */
    private static String url(String url) {
        // Only URLs that start with Api.API are rewritten; others, and an empty property, leave
        // the URL as it is.
        String api = System.getProperty("api");
        if (api != null && !api.isEmpty() && url.startsWith(Api.API)) {
            return api + url.substring(Api.API.length());
        }
        return url;
    }

    private static RequestBody multipart(Map<?, ?> map) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys and plain values go through String.valueOf, so an Integer 5 is sent as "5" and
            // a null key as "null"; entries with a null value are skipped.
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof File) {
                File file = (File) value;
                // The type comes from the file's extension, so "photo.png" gives "image/png"; an
                // unknown extension falls back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                builder.addFormDataPart(key, file.getName(),
                        RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
            } else if (value != null) {
                builder.addFormDataPart(key, String.valueOf(value));
            }
        }
        return builder.build();
    }

    private void enqueue(Request request) {
        // onBefore runs before the request leaves, at once when called from the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resultInterface.onBefore();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    resultInterface.onBefore();
                }
            });
        }

        call = CLIENT.newCall(request);
        // The callbacks below run on OkHttp's threads, never the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        resultInterface.onConnection();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read here on the background thread, because the finally block
                    // closes the response before the posted runnable runs.
                    final String body = response.body() != null ? response.body().string() : "";
                    // Any status from 200 to 299 counts as success; every other status goes to
                    // onError.
                    if (response.isSuccessful()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                result(body);
                            }
                        });
                    } else {
                        // Parsed off the main thread, so only the resulting string is posted.
                        final String message = message(body);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                resultInterface.onError(message);
                            }
                        });
                    }
                } catch (IOException e) {
                    // The body broke off on the way, which counts as a lost connection
                    onFailure(call, e);
                } finally {
                    // Runs on success, error and failure alike, so the connection is always
                    // released.
                    response.close();
                }
            }
        });
    }

    /**
     * A body the caller's Gson cannot read counts as a server error with no message.
     */
    private void result(String body) {
        try {
            // Only a JsonParseException from the caller's parsing is turned into onError(null);
            // any other exception passes through to the main thread.
            resultInterface.onResult(body);
        } catch (JsonParseException e) {
            e.printStackTrace();
            resultInterface.onError(null);
        }
    }

    /**
     * Reads "message" from an error body such as {"data":null,"message":"…"}; null when the body
     * has none or is not JSON.
     */
    private static String message(String body) {
        try {
            // A body that is not a JSON object makes getAsJsonObject throw, which the catch turns
            // into null; a numeric message such as 5 comes back as "5".
            JsonElement message = JsonParser.parseString(body).getAsJsonObject().get("message");
            // A JSON null is not a primitive, so "message": null gives null.
            if (message != null && message.isJsonPrimitive()) {
                return message.getAsString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, so a cancel that falls
                // between the two still stops the callback.
                if (!canceled) {
                    runnable.run();
                }
            }
        });
    }
}

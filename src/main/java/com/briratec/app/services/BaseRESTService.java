/*
 * Builds and runs HTTP requests that are described by intent extras, on the IntentService worker
 * thread. Callers use the static build*Intent helpers to pack the URL, method, body, content
 * types, headers and a ResultReceiver into an intent. onHandleIntent passes that intent to
 * handleIntent, which may swap a stored file into the body, turns the extras into a Webb Request,
 * adds headers, runs it and sends the HTTP status code and body back through the receiver. One
 * static Webb instance serves every request. Missing or mismatched extras raise
 * BriratecUnexpectedCodePathException, which, like WebbException, goes to Crashlytics and reaches
 * the receiver as a RESULT_CANCELED failure bundle.
 */
package com.briratec.app.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.goebl.david.Request;
import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.goebl.david.WebbException;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.model.User;
import com.briratec.app.util.InternalStorageUtil;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public abstract class BaseRESTService extends IntentService
{
    /*
        Intent extra keys
     */

    public static final String ORIGINAL_INTENT = "originalIntent";

    protected  static final String INTENT_RESULT_RECEIVER = "resultReceiver";
    protected  static final String INTENT_SERVICE_URL     = "serviceUrl";
    /**
     * Every builder stores the user under this key, but none of the request steps in this class
     * read it.
     */
    public static final String INTENT_USER = "user";

    protected  static final String INTENT_REQUEST_TYPE         = "requestType";
    protected  static final String INTENT_REQUEST_BODY         = "requestBody";
    /**
     * Holds a ContentType that tells getPostRequestFromIntent whether the body extra is a String
     * or a byte[].
     */
    protected  static final String INTENT_REQUEST_CONTENT_TYPE = "requestContentType";

    /**
     * Holds a ContentType that decides whether performRequest reads the response as a String or as
     * bytes, and so which result-bundle key carries it.
     */
    protected  static final String INTENT_RESPONSE_TYPE        = "responseType";

    /**
     * Holds a ContentValues of header name to value; addRequestHeaders copies each entry onto the
     * request.
     */
    protected  static final String INTENT_HEADER_VALUES        = "headerValues";

    protected  static final String AUTHORIZATION   = "Authorization";

    protected  static final String APP_BUNDLE_ID = "appBundleId";

    /**
     * When this extra is present, handleIntent reads the named internal-storage file into
     * INTENT_REQUEST_BODY and deletes the file before building the request.
     */
    public static final String INTENT_CONTENTS_FILENAME = "filename";

    /**
     * Stored in the intent as a Serializable; getRequestFromIntent dispatches on it.
     */
    public static enum RequestType { GET, POST }

    /**
     * Names the Java type of a request or response body. It is used both as a Serializable intent
     * extra and to choose the result-bundle key.
     */
    public static enum ContentType
    {
        STRING      ("string"      ),
        BYTE_ARRAY  ("byteArray"   );

        private final String bundleKey;
        ContentType(String bundleKey)
        {
            this.bundleKey = bundleKey;
        }

        public String getBundleKey()
        {
            return bundleKey;
        }

        /**
         * Stores object under this type's fixed response key. object must be a String for STRING
         * and a byte[] for BYTE_ARRAY, otherwise the cast throws ClassCastException.
         * getResponseStringFromBundle and getResponseByteArrayFromBundle read the same keys.
         */
        public void addToBundle(Bundle bundle, Object object)
        {
            switch (this)
            {
                case STRING     : bundle.putString          ("response_string"       , (String) object); break;
                case BYTE_ARRAY : bundle.putByteArray       ("response_byte_array"   , (byte[]) object); break;
            }
        }
    }

    /**
     * Created once per process and shared by every request this class builds.
     */
    private static final Webb webb;
    static
    {
        webb  = Webb.create();
    }
    public BaseRESTService(String name)
    {
        super(name);
    }

    /* These are helpers for creating certain post/get intents */

    public static Intent buildPostIntent(Context context, Class<?> serviceClass, User user, String serviceName, String message, ResultReceiver receiver)
    {
        // Defaults to no extra headers; the body is sent as a String and the response is read as a
        // String.
        ContentValues httpHeaderValues = new ContentValues();
        return buildPostIntent(context, serviceClass, user, serviceName, message, receiver, httpHeaderValues);
    }

    public static Intent buildPostIntent(Context context, Class<?> serviceClass, User user, String serviceName, String message, ResultReceiver receiver, ContentValues httpHeaderValues)
    {
        return buildPostIntent(context, serviceClass, user, serviceName, ContentType.STRING, message, receiver, ContentType.STRING, httpHeaderValues);
    }

    /**
     * Returns null when message does not match inputType: BYTE_ARRAY needs a byte[] and any other
     * type needs a String. For example, STRING with a byte[] payload fails the cast, is logged to
     * Crashlytics and yields null, so callers must check the result before starting the service.
     */
    public static Intent buildPostIntent(Context context, Class<?> serviceClass, User user, String serviceName, ContentType inputType, Object message, ResultReceiver receiver, ContentType outputType, ContentValues httpHeaderValues)
    {
        Intent result = new Intent(context, serviceClass);

        result.putExtra (INTENT_SERVICE_URL, serviceName);
        result.putExtra (INTENT_REQUEST_TYPE, RequestType.POST);
        result.putExtra (INTENT_REQUEST_CONTENT_TYPE, inputType);

        result.putExtra (INTENT_USER, user);

        try
        {
            switch (inputType)
            {
                case BYTE_ARRAY   : result.putExtra (INTENT_REQUEST_BODY, (byte[]) message); break;
                default           : result.putExtra (INTENT_REQUEST_BODY, (String) message); break;
            }
        }
        catch (ClassCastException e)
        {
            Crashlytics.getInstance().core.logException(e);
            Log.e("BaseRESTService", "ClassCastException in buildPostIntent: requestBodyContentType does not match payload type");
            return null;
        }

        result.putExtra (INTENT_RESULT_RECEIVER, receiver);
        result.putExtra (INTENT_RESPONSE_TYPE, outputType);
        result.putExtra(INTENT_HEADER_VALUES, httpHeaderValues);

        return result;
    }

    /**
     * Shortest GET form: no extra headers and a String response.
     */
    public static Intent buildGetIntent(Context context, Class<?> serviceClass, User user, String serviceName, ResultReceiver receiver)
    {
        ContentValues httpHeaderValues = new ContentValues();
        return buildGetIntent(context, serviceClass, user, serviceName, receiver, httpHeaderValues);
    }

    public static Intent buildGetIntent(Context context, Class<?> serviceClass, User user, String serviceName, ResultReceiver receiver, ContentValues httpHeaderValues)
    {
        return buildGetIntent(context, serviceClass, user, serviceName, receiver, ContentType.STRING, httpHeaderValues);
    }

    public static Intent buildGetIntent(Context context, Class<?> serviceClass, User user, String serviceName, ResultReceiver receiver, ContentType outputType, ContentValues httpHeaderValues)
    {
        Intent result = new Intent(context, serviceClass);

        result.putExtra (INTENT_SERVICE_URL, serviceName);
        result.putExtra (INTENT_REQUEST_TYPE, RequestType.GET);
        result.putExtra (INTENT_RESULT_RECEIVER, receiver);
        result.putExtra (INTENT_RESPONSE_TYPE, outputType);
        result.putExtra (INTENT_HEADER_VALUES, httpHeaderValues);
        result.putExtra (INTENT_USER, user);

        return result;
    }

    public static Intent buildGetIntent (Context context, Class<?> serviceClass, User user, String serviceName, ResultReceiver receiver, List<BasicNameValuePair> pathParams, List<BasicNameValuePair> queryStringParams)
    {
        return buildGetIntent(context, serviceClass, user, serviceName, receiver, ContentType.STRING, new ContentValues(), pathParams, queryStringParams);
    }

    /**
     * Appends each path pair as /name/value and the query pairs as ?name=value joined by &, with
     * names and values inserted as given. For example, serviceName "svc", path [(id,5)] and query
     * [(a,1),(b,2)] give "svc/id/5?a=1&b=2". A null or empty list adds nothing.
     */
    public static Intent buildGetIntent(Context context, Class<?> serviceClass, User user, String serviceName, ResultReceiver receiver, ContentType outputType, ContentValues httpHeaderValues, List<BasicNameValuePair> pathParams, List<BasicNameValuePair> queryStringParams)
    {
        StringBuilder builder = new StringBuilder(serviceName);

        if (pathParams != null && pathParams.size() > 0)
        {
            for (BasicNameValuePair pair: pathParams)
            {
                builder.append("/")
                       .append(pair.getName())
                       .append("/")
                       .append(pair.getValue());
            }
        }

        if (queryStringParams != null && queryStringParams.size()>0)
        {
            builder.append("?");

            boolean isFirst = true;
            for (BasicNameValuePair pair : queryStringParams)
            {
                if (isFirst) isFirst = false;
                else         builder.append("&");

                builder.append(pair.getName())
                       .append("=")
                       .append(pair.getValue());
            }
        }

        String serviceNameAsPath = builder.toString();

        return buildGetIntent(context, serviceClass, user, serviceNameAsPath, receiver, outputType, httpHeaderValues);
    }

    /* Utilities for grabbing response info */

    public static byte[] getResponseByteArrayFromBundle (Bundle response)
    {
        // Returns null when the bundle is null or holds no byte body. Failure messages and error
        // bodies are stored under the string key, so they show up only through
        // getResponseStringFromBundle.
        return response != null ? response.getByteArray("response_byte_array") : null;
    }

    public static String getResponseStringFromBundle(Bundle response)
    {
        // Also returns the message from sendFailureResponse and any error body, since both use
        // this key.
        return response != null ? response.getString("response_string") : null;
    }

    /* Intent service utilities */

    protected abstract String getTag();

    /* IntentService interface */

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, so the blocking request in handleIntent
        // stays off the main thread.
        handleIntent(this, getTag(), intent);
    }

    /**
     * Static and package-visible so each step can run without a live service. The file read must
     * come first because the POST builder reads INTENT_REQUEST_BODY. The intent's headers are
     * added after the builder's default Content-Type. Only the two caught exception types become
     * failure responses; any other exception propagates out of onHandleIntent.
     */
    static void handleIntent
        (
            final Context context, // necessary for reading file contents, optional if you know you're not using it
            final String tag,
            final Intent intent
        )
    {
        // Read before the try so both failure paths report to the same receiver. It may be null,
        // in which case failures are only logged.
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(INTENT_RESULT_RECEIVER);

        try
        {
            readFileIntoIntent(context, tag, intent);

            Request request = getRequestFromIntent(intent);
            ContentValues headers = optHeadersFromIntent(intent);

            addRequestHeaders(request, headers);

            performRequest(request, receiver, intent);
        }
        catch (BriratecUnexpectedCodePathException e)
        {
            Crashlytics.getInstance().core.logException(e);
            Log.e(tag, "unexpected path", e);
            sendFailureResponse(receiver, "Error occurred:" + e.getMessage());
        }
        catch (WebbException e)
        {
            Log.e(tag, "unexpected webbexception " + e.getMessage() + " from post/get to " + intent.getStringExtra(INTENT_SERVICE_URL), e);

            Crashlytics.getInstance().core.logException(e);
            sendFailureResponse(receiver, "Error occurred:" + e.getMessage());
        }
    }

    /**
     * Sends RESULT_CANCELED (0) with the message under the string key, and does nothing when
     * receiver is null. A successful result carries the HTTP status code instead, which is never
     * 0, so receivers can tell the two apart by result code.
     */
    public static void sendFailureResponse(ResultReceiver receiver, String message)
    {
        if (receiver != null)
        {
            Bundle data = new Bundle();
            ContentType.STRING.addToBundle(data, message);

            receiver.send(Activity.RESULT_CANCELED, data);
        }
    }

    static String getURLFromIntent(Intent intent)
            throws BriratecUnexpectedCodePathException
    {
        // Both GET and POST require the URL; when it is missing this throws instead of returning
        // null.
        String result = intent.getStringExtra(INTENT_SERVICE_URL);

        if (result == null)
        {
            throw new BriratecUnexpectedCodePathException("add (INTENT_SERVICE_URL, url) to your intent");
        }

        return result;
    }

    static ContentValues optHeadersFromIntent(Intent intent)
    {
        // Never returns null: a missing header extra becomes an empty ContentValues, so
        // addRequestHeaders can always iterate.
        ContentValues result = intent.getParcelableExtra(INTENT_HEADER_VALUES);

        if (result == null)
        {
            result = new ContentValues();
        }

        return result;
    }

    static Request getRequestFromIntent (Intent intent)
            throws BriratecUnexpectedCodePathException
    {
        // A missing type throws. GET then needs only the URL, while POST also needs a request
        // content type.
        RequestType type = (RequestType) intent.getSerializableExtra(INTENT_REQUEST_TYPE);

        if (type == null)
        {
            throw new BriratecUnexpectedCodePathException("no request type, add (INTENT_REQUEST_TYPE, RequestType) to your intent");
        }

        switch (type)
        {
            case POST : return getPostRequestFromIntent (intent);
            case GET  : return getGetRequestFromIntent  (intent);

            default:
                throw new BriratecUnexpectedCodePathException("unknown INTENT_REQUEST_TYPE: " + type.toString());
        }
    }

    static Request getPostRequestFromIntent(Intent intent)
            throws BriratecUnexpectedCodePathException
    {
        String url = getURLFromIntent(intent);

        // The URL is checked before the content type, so an intent missing both reports the URL.
        Request request = webb.post(url);

        Object body;

        ContentType contentType = (ContentType) intent.getSerializableExtra(INTENT_REQUEST_CONTENT_TYPE);
        if (contentType == null)
        {
            throw new BriratecUnexpectedCodePathException ("no request-content type in POST, add (INTENT_REQUEST_CONTENT_TYPE, ContentType) to your intent");
        }

        switch (contentType)
        {
            case STRING:
                body = intent.getStringExtra(INTENT_REQUEST_BODY);
                ContentValues headers = optHeadersFromIntent(intent);
                // containsKey is case-sensitive, so only a caller header named exactly
                // "Content-Type" suppresses this default. handleIntent adds the caller's headers
                // afterwards.
                if (!headers.containsKey("Content-Type")) {
                    request.header("Content-Type", "text/plain; charset=UTF-8");
                }
                break;
            // Byte bodies get no default Content-Type. If the body extra is missing, body stays
            // null.
            case BYTE_ARRAY  : body = intent.getByteArrayExtra (INTENT_REQUEST_BODY); break;

            default:
                throw new BriratecUnexpectedCodePathException("unknown INTENT_REQUEST_CONTENT_TYPE: " + contentType.toString());
        }

        request.body(body);

        return request;
    }

    static Request getGetRequestFromIntent(Intent intent)
            throws BriratecUnexpectedCodePathException
    {
        String url = getURLFromIntent(intent);

        return webb.get(url);
    }

    static void addRequestHeaders
            (Request request, ContentValues headers)
    {
        // Each value goes through getAsString, so non-string entries are sent in their string
        // form; an empty set adds nothing.
        for (Map.Entry<String, Object> entry : headers.valueSet())
        {
            String key = entry.getKey();
            String value = headers.getAsString(key);

            request.header(key, value);
        }
    }

    static void performRequest
        (
            Request request,
            ResultReceiver receiver,
            Intent intent
        )
            throws BriratecUnexpectedCodePathException, WebbException
    {
        // Set after the caller's headers, just before the request is sent.
        request.header("Accept-Encoding", "");

        // The response type is required even when receiver is null, and it is checked before any
        // network call.
        ContentType responseType = (ContentType) intent.getSerializableExtra(INTENT_RESPONSE_TYPE);

        Response response;

        if (responseType == null)
        {
            throw new BriratecUnexpectedCodePathException("add (INTENT_RESPONSE_TYPE, ContentType) to your intent");
        }

        switch (responseType)
        {
            // asString and asBytes make the blocking call; a network failure surfaces as
            // WebbException, which handleIntent catches.
            case STRING      : response = request.asString(); break;
            case BYTE_ARRAY  : response = request.asBytes(); break;

            default : throw new BriratecUnexpectedCodePathException("unknown INTENT_RESPONSE_TYPE:" + responseType.toString());
        }

        // With a null receiver the request still runs and its result is dropped.
        if (receiver != null)
        {
            // transform response into resultCode and data for that ResultReceiver;
            // the original intent is passed back under "originalIntent"

            Bundle data = new Bundle();
            data.putParcelable(ORIGINAL_INTENT, intent);

            if (response.getBody() != null) {
                responseType.addToBundle(data, response.getBody());
            } else if (response.getErrorBody() instanceof byte[]) {
                // When there is no body, the error body, if any, is sent as a string under the
                // string key, whatever response type was asked for.
                ContentType.STRING.addToBundle(data, new String((byte[]) response.getErrorBody(), Charset.forName("UTF-8")));
            } else if (response.getErrorBody() != null) {
                ContentType.STRING.addToBundle(data, response.getErrorBody().toString());
            }

            // The result code is the raw HTTP status, for example 200 or 404, not an Activity
            // result constant.
            receiver.send(response.getStatusCode(), data);
        }
    }

    /**
     * Replaces any existing body with the file's text as a String, then deletes the file so it is
     * consumed once. Without the filename extra the intent is left unchanged.
     */
    static void readFileIntoIntent
            (Context context, String tag, Intent intent)
    {
        // if filename is included, transfer its contents
        // to the requestbody field for quick lookup

        if (intent.hasExtra(INTENT_CONTENTS_FILENAME))
        {
            String filename = intent.getStringExtra(INTENT_CONTENTS_FILENAME);

            intent.putExtra(INTENT_REQUEST_BODY, InternalStorageUtil.stringFromFileNoLimit(context, filename));

            Log.d(tag, "reading file: " + filename);

            InternalStorageUtil.deleteFile(context, filename);
        }
    }
}

/*
 * Instrumentation tests that call BaseRESTService's package-visible static steps directly with
 * hand-built intents. Most check which missing extras make a step throw
 * BriratecUnexpectedCodePathException. The private helpers at the end turn a call into a boolean
 * that is true only when that exception was thrown. testPerformRequest and testHandleIntent make
 * real HTTP requests and so need network access, and testReadFileIntoIntent writes to the target
 * app's internal storage.
 */
package com.briratec.app.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ResultReceiver;
import android.test.InstrumentationTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.goebl.david.Request;
import com.goebl.david.Webb;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.model.User;
import com.briratec.app.util.InternalStorageUtil;

public class RESTServiceTests extends InstrumentationTestCase
{
    @Override
    public void setUp() throws Exception
    {
        super.setUp();
    }

    @SmallTest
    public void testGetURLFromIntent()
    {
        Intent intent = new Intent();

        // Counts thrown exceptions; staying at 1 after the second call shows that a present URL is
        // returned without throwing.
        int exceptionsCaught = 0;

        try  { BaseRESTService.getURLFromIntent(intent); }
        catch (BriratecUnexpectedCodePathException e) { exceptionsCaught ++;}

        assertEquals(1, exceptionsCaught);

        String url = "url";
        intent.putExtra(BaseRESTService.INTENT_SERVICE_URL, url);

        try { assertEquals(url, BaseRESTService.getURLFromIntent(intent)); }
        catch (BriratecUnexpectedCodePathException e) { exceptionsCaught ++;}

        assertEquals(1, exceptionsCaught);
    }

    @SmallTest
    public void testOptHeadersFromIntent()
    {
        Intent intent = new Intent();

        // With no header extra the method still returns an empty ContentValues, not null.
        ContentValues headers = BaseRESTService.optHeadersFromIntent(intent);

        assertEquals(0, headers.size());

        intent.putExtra(BaseRESTService.INTENT_HEADER_VALUES, new ContentValues());

        headers = BaseRESTService.optHeadersFromIntent(intent);

        assertEquals(0, headers.size());

        // Changes the returned set and stores it back, checking that a header entry survives the
        // round trip through the intent.
        headers.put("test", "testResult");

        intent.putExtra(BaseRESTService.INTENT_HEADER_VALUES, headers);

        headers = BaseRESTService.optHeadersFromIntent(intent);

        assertEquals(1, headers.size());
        assertEquals("testResult", headers.getAsString("test"));
    }

    @SmallTest
    public void testGetRequestFromIntent()
    {
        Intent intent = new Intent();

        // Checks the required extras in the order the code reads them: request type, then URL,
        // then the request content type for POST only.
        assertEquals(true, exceptionCaughtFromGetRequestFromIntent(intent));

        intent.putExtra(BaseRESTService.INTENT_REQUEST_TYPE, BaseRESTService.RequestType.GET);
        assertEquals(true, exceptionCaughtFromGetRequestFromIntent(intent));

        intent.putExtra(BaseRESTService.INTENT_SERVICE_URL, "url");
        assertEquals(false, exceptionCaughtFromGetRequestFromIntent(intent));

        // POST without a URL throws in getURLFromIntent before the content type is read.
        intent.putExtra(BaseRESTService.INTENT_REQUEST_TYPE, BaseRESTService.RequestType.POST);
        intent.removeExtra(BaseRESTService.INTENT_SERVICE_URL);

        assertEquals(true, exceptionCaughtFromGetRequestFromIntent(intent));

        intent.putExtra(BaseRESTService.INTENT_SERVICE_URL, "url");

        // POST with a URL but no request content type still throws.
        assertEquals(true, exceptionCaughtFromGetRequestFromIntent(intent));

        intent.putExtra(BaseRESTService.INTENT_REQUEST_CONTENT_TYPE, BaseRESTService.ContentType.BYTE_ARRAY);

        // No body extra is set, yet the POST request builds with either content type.
        assertEquals(false, exceptionCaughtFromGetRequestFromIntent(intent));

        intent.putExtra(BaseRESTService.INTENT_REQUEST_CONTENT_TYPE, BaseRESTService.ContentType.STRING);

        assertEquals(false, exceptionCaughtFromGetRequestFromIntent(intent));
    }

    @SmallTest
    public void testAddHeaders()
    {
        // Checks only that copying a header onto a request does not throw; nothing is asserted.
        Request request = Webb.create().post ("url");
        ContentValues headers = new ContentValues();
        headers.put("KI", "VAL");

        BaseRESTService.addRequestHeaders(request, headers);
    }

    @SmallTest
    public void testPerformRequest()
    {
        Intent intent = new Intent();
        ResultReceiver receiver = new ResultReceiver(new Handler());

        Request request = Webb.create().get("https://www.google.com");

        // No response type is set yet, so performRequest throws before any network call.
        assertEquals(true, exceptionCaughtFromPerformRequest(request, receiver, intent));

        intent.putExtra(BaseRESTService.INTENT_RESPONSE_TYPE, BaseRESTService.ContentType.BYTE_ARRAY);

        // a null receiver is allowed
        assertEquals(false, exceptionCaughtFromPerformRequest(request, null, intent));

        // success - no exceptions to report
        assertEquals(false, exceptionCaughtFromPerformRequest(request, receiver, intent));

        intent.putExtra(BaseRESTService.INTENT_RESPONSE_TYPE, BaseRESTService.ContentType.STRING);

        assertEquals(false, exceptionCaughtFromPerformRequest(request, receiver, intent));

        // A second endpoint read as a String. Any HTTP status passes, since only the missing-extra
        // exception is tested.
        String url = "https://stable.vendor.example/mobile/services/auth/user";

        request = Webb.create().get (url);

        assertEquals(false, exceptionCaughtFromPerformRequest(request, receiver, intent));
    }

    @SmallTest
    public void testReadFileIntoIntent()
    {
        String filename = "file.txt";

        // Removes any copy left by an earlier run so the stored contents are exactly fileContents.
        InternalStorageUtil.deleteFile(getInstrumentation().getTargetContext(), filename);

        String fileContents = "file contents";

        InternalStorageUtil.storeStringToFile(getInstrumentation().getTargetContext(), filename, fileContents);

        Intent intent = new Intent();

        BaseRESTService.readFileIntoIntent(getInstrumentation().getTargetContext(), "tag", intent);

        // Without the filename extra the intent is left alone and no body appears.
        assertNull(intent.getStringExtra(BaseRESTService.INTENT_REQUEST_BODY));

        intent.putExtra(BaseRESTService.INTENT_CONTENTS_FILENAME, filename);

        BaseRESTService.readFileIntoIntent(getInstrumentation().getTargetContext(), "tag", intent);

        assertEquals(fileContents, intent.getStringExtra(BaseRESTService.INTENT_REQUEST_BODY));

        // don't check the deletion success in here for anything, it's quite dodgy and easily broken
    }

    @SmallTest
    public void testAddAuthHeaderToIntent()
    {
        Intent intent = new Intent();
        // Test user with an expiry and an access token, attached later to meet the user
        // requirement.
        User user = new User("test", "man", 0, 12345L);
        user.setExpires(1234567890L);
        user.setUserAccessToken("accessToken");

        intent.putExtra(BaseRESTService.INTENT_REQUEST_TYPE, BaseRESTService.RequestType.POST);

        // Expectations for addAuthHeaderToIntent: a POST intent without a user throws, with or
        // without a content type. Adding the user lets it succeed and leaves exactly one header
        // entry.
        assertEquals(true,
                exceptionCaughtFromAddAuthHeaderToIntent
                        (getInstrumentation().getTargetContext(),
                                "test",
                                intent));

        intent.putExtra(BaseRESTService.INTENT_REQUEST_CONTENT_TYPE,
                BaseRESTService.ContentType.BYTE_ARRAY);

        assertEquals(true,
                exceptionCaughtFromAddAuthHeaderToIntent
                        (getInstrumentation().getTargetContext(),
                                "test",
                                intent));

        intent.putExtra(BaseRESTService.INTENT_USER, user);

        assertEquals(false,
                exceptionCaughtFromAddAuthHeaderToIntent
                        (getInstrumentation().getTargetContext(),
                                "test",
                                intent));

        ContentValues updated = intent.getParcelableExtra(BaseRESTService.INTENT_HEADER_VALUES);

        assertEquals(1, updated.size());

        // 3. test that GET works as well and adds a new ContentValues because one wasn't there

        intent.putExtra(BaseRESTService.INTENT_REQUEST_TYPE, BaseRESTService.RequestType.GET);
        // Switches to GET and removes the content type, user and headers. GET is expected to throw
        // without a user, and with a user to create a new header set holding one entry.
        intent.removeExtra(BaseRESTService.INTENT_REQUEST_CONTENT_TYPE);
        intent.removeExtra(BaseRESTService.INTENT_USER);
        intent.removeExtra(BaseRESTService.INTENT_HEADER_VALUES);

        assertEquals(true,
                exceptionCaughtFromAddAuthHeaderToIntent
                        (getInstrumentation().getTargetContext(),
                                "test",
                                intent));

        intent.putExtra(BaseRESTService.INTENT_USER, user);

        assertEquals(false,
                exceptionCaughtFromAddAuthHeaderToIntent
                        (getInstrumentation().getTargetContext(),
                                "test",
                                intent));

        updated = intent.getParcelableExtra(BaseRESTService.INTENT_HEADER_VALUES);

        assertEquals(1, updated.size());

        // 4. we want to skip the user if the intent has been flagged as an app-auth-request

        intent.removeExtra(BaseRESTService.INTENT_USER);
        // With appAuthRequest set and no user, the call is expected to succeed while the header
        // set still holds one entry.
        intent.putExtra("appAuthRequest", true);

        intent.putExtra(BaseRESTService.INTENT_REQUEST_CONTENT_TYPE,
                BaseRESTService.ContentType.STRING);

        assertEquals(false,
                exceptionCaughtFromAddAuthHeaderToIntent
                        (getInstrumentation().getTargetContext(),
                                "test",
                                intent));

        updated = intent.getParcelableExtra(BaseRESTService.INTENT_HEADER_VALUES);

        assertEquals(1, updated.size());
    }

    @SmallTest
    public void testHandleIntent()
    {
        Intent intent = new Intent();

        intent.putExtra(BaseRESTService.INTENT_RESULT_RECEIVER, new ResultReceiver(new Handler()));

        // This intent carries only a receiver. readFileIntoIntent does nothing,
        // getRequestFromIntent throws for the missing type, and handleIntent catches that and
        // sends a failure, so the call returns normally; nothing is asserted.
        BaseRESTService.handleIntent(getInstrumentation().getTargetContext(), "fail", intent);

        // now lets see if we can describe a proper public request..

        Intent realIntent =  BaseRESTService.buildGetIntent(getInstrumentation().getTargetContext(), PublicRESTService.class, null, "https://www.google.com", new ResultReceiver(new Handler()));

        // A GET built with a null user and the default String response. It makes a real request
        // and, like the first call, passes as long as it does not throw.
        BaseRESTService.handleIntent(getInstrumentation().getTargetContext(), "succeed", realIntent);
    }

    // helpers for assertion validation extraction

    private boolean exceptionCaughtFromGetRequestFromIntent(Intent intent)
    {
        // Starts true and is cleared only if the call returns normally; a
        // BriratecUnexpectedCodePathException skips the assignment.
        boolean result = true;
        try                                         { BaseRESTService.getRequestFromIntent(intent) ; result = false; }
        catch (BriratecUnexpectedCodePathException e) { }
        return result;
    }

    /**
     * Only BriratecUnexpectedCodePathException is caught. WebbException must be unchecked, since
     * this compiles without catching it, so a network failure propagates and errors the test.
     */
    private boolean exceptionCaughtFromPerformRequest(Request request, ResultReceiver receiver, Intent intent)
    {
        boolean result = true;
        try                                         { BaseRESTService.performRequest(request, receiver, intent) ; result = false; }
        catch (BriratecUnexpectedCodePathException e) { }
        return result;
    }

    private boolean exceptionCaughtFromAddAuthHeaderToIntent(Context context, String tag, Intent intent)
    {
        boolean result = true;
        try                                         { BriratecRESTService.addAuthHeaderToIntent(context, tag, intent) ; result = false; }
        catch (BriratecUnexpectedCodePathException e) { }
        return result;
    }
}

/*
 * Wraps the app's backend HTTP calls in static methods that share one Volley request queue. Each
 * public method builds a URL from URL_ROOT, a path constant and query parameters, then hands it
 * with the caller's listeners to one of the private perform helpers. Those helpers show a shared
 * modal spinner, enqueue the request, and on completion forward the result to the caller and hide
 * the spinner. Errors go through tryErrorListener, which logs when no error listener was given.
 * The spinner, its message, the queue and the three report flags are static, so every call shares
 * them, and showing a new spinner first hides any earlier one.
 */
package com.torbeto.secretmessage.api;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.ShapeFactory;
import com.torbeto.secretmessage.models.ShapeType;
import com.torbeto.secretmessage.models.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIHandler {
    /**
     * Read once when the class loads, from the system property or the default. Path constants are
     * appended with no separator, so the root must end with "/".
     */
    private static final String URL_ROOT = System.getProperty("secretmessage.api.url", "https://backend.example/");
    private static final String USER_URL = "user";
    private static final String USER_RANDOM_URL = "user/random";
    private static final String MESSAGES_FROM = "messages/from";
    private static final String MESSAGES_TO = "messages/to";
    private static final String MESSAGE_URL = "message";
	private static final String RESET_PASS = "reset";
    private static final String CHANGE_PASS = "change";
    private static final String CHANGE_NAME = "change_name";
    private static final String UPLOAD_PICTURE = "upload_picture";
    private static final String EMAIL = "email";

    // Completion state of the two requests sent by reportMessage
    static boolean reportMessageResponse;
    static boolean reportUserResponse;
    /**
     * Starts true for each report; a failure or unparsable reply from either request sets it to
     * false, and nothing sets it back until the next reportMessage.
     */
    static boolean reportSuccess;

    // One queue for the whole app: each queue starts its own dispatcher threads, which never stop.
    private static RequestQueue requestQueue = null;

    /**
     * Creates the queue on the first call and returns that same queue afterwards, whatever context
     * is passed. It is built from the application context, so the shared queue does not hold on to
     * the Activity that first asked for it.
     */
    private static RequestQueue getRequestQueue(Context context)
    {
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * The one spinner currently tracked, or null when none is shown.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Text for the next spinner. It stays in effect for all later requests until changed; setting
     * it to null makes showProgressDialog show nothing.
     */
    private static String dialogMessage = "Connecting...";

    public static void setDialogMessage(String message)
    {
        dialogMessage = message;
    }

    /**
     * Hides any tracked spinner first, so at most one is referenced. With a null message, no
     * dialog is created and progressDialog stays null. Because the dialog is not cancelable, the
     * user cannot close it until the request's callback hides it.
     */
    public static void showProgressDialog(Context context)
    {
       if(progressDialog != null)
       {
           hideProgressDialog();
       }

       if(dialogMessage != null) {
           progressDialog = new ProgressDialog(context);
           progressDialog.setIndeterminate(true);
           progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           progressDialog.setMessage(dialogMessage);
           progressDialog.setCancelable(false);
           progressDialog.show();
       }
    }

    /**
     * Drops the reference after hiding, so a second call, or a call when nothing was shown, does
     * nothing.
     */
    public static void hideProgressDialog()
    {
        if(progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }
    }

    /**
     * Only this helper takes showDialog. With false it neither shows nor hides the shared spinner,
     * so a background refresh leaves a spinner owned by another request alone.
     */
    private static void performJSONArrayGetRequest(final Context context, String url, final Response.Listener<JSONArray> successListener, final Response.ErrorListener errorListener, final boolean showDialog)
    {
        if(showDialog)
            showProgressDialog(context);

        RequestQueue queue = getRequestQueue(context);
        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Listeners may be null. The caller's listener runs before the spinner is
                        // hidden.
                        if(successListener != null)
                            successListener.onResponse(response);

                        if(showDialog)
                            hideProgressDialog();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tryErrorListener(errorListener, error);
                        if(showDialog)
                            hideProgressDialog();
                    }
                });

        queue.add(request);
    }

    /**
     * Always shows the spinner, even when the caller passes no listeners.
     */
    private static void performJSONObjectGetRequest(final Context context, String url, final Response.Listener<JSONObject> successListener, final Response.ErrorListener errorListener)
    {
        showProgressDialog(context);
        RequestQueue queue = getRequestQueue(context);
        // The cast to JSONObject selects the constructor that takes a request body, here none, for
        // a plain GET.
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if(successListener != null)
                            successListener.onResponse(response);

                        hideProgressDialog();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tryErrorListener(errorListener, error);
                        hideProgressDialog();
                    }
                });

        queue.add(request);
    }

    /**
     * Sends postJson as the JSON body of a POST and expects a JSON object in reply.
     */
    private static void performJSONObjectPostRequest(final Context context, JSONObject postJson, String url, final Response.Listener<JSONObject> successListener, final Response.ErrorListener errorListener)
    {
        showProgressDialog(context);
        RequestQueue queue = getRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, postJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if(successListener != null)
                            successListener.onResponse(response);

                        hideProgressDialog();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tryErrorListener(errorListener, error);
                        hideProgressDialog();
                    }
                });

        queue.add(request);
    }

    /**
     * Unlike the other helpers, this one hides the spinner before calling the listener.
     * uploadPicture's listener starts a second request that shows its own spinner; hiding
     * afterwards would close that new spinner instead.
     */
    private static void performStringGetRequest(final Context context, String url, final Response.Listener<String> successListener, final Response.ErrorListener errorListener)
    {
        showProgressDialog(context);
        RequestQueue queue = getRequestQueue(context);

        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        if(successListener != null)
                            successListener.onResponse(response);

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();
                        tryErrorListener(errorListener, error);
                    }
                });

        queue.add(request);
    }

    /**
     * The success listener is called without a null check, so callers must pass one. The URL, file
     * and filename go to ImageUploadRequest unchanged.
     */
    private static void performImageUploadRequest(final Context context, String url, File image, String filename, final Response.Listener<JSONObject> successListener, final Response.ErrorListener errorListener)
    {
        showProgressDialog(context);
        RequestQueue queue = getRequestQueue(context);

        ImageUploadRequest request = new ImageUploadRequest(url, image, filename,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        successListener.onResponse(response);
                        hideProgressDialog();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tryErrorListener(errorListener, error);
                        hideProgressDialog();
                    }
                });

        queue.add(request);
    }

    /**
     * Marks the user registered and posts it with all three flags false, e.g.
     * user?newUser=false&facebook=false&update=false.
     */
    public static void login(Context context, User user, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        user.registered = true;
        sendUser(context, user, false, false, false, successListener, errorListener);
    }

    /**
     * Same post as login, but with newUser=true.
     */
    public static void postNewUser(Context context, User user, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        user.registered = true;
        sendUser(context, user, true, false, false, successListener, errorListener);
    }

    /**
     * Same post as login, but with facebook=true.
     */
    public static void logInFacebookUser(Context context, User facebookUser, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        facebookUser.registered = true;
        sendUser(context, facebookUser, false, true, false, successListener, errorListener);
    }

    /**
     * Empties the caller's pushId list in place before posting it as an update, so the caller's
     * User object is changed as well.
     */
    public static void logOutUser(Context context, User user, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        user.pushId = new ArrayList<>();
        sendUser(context, user, false, false, true, successListener, errorListener);
    }


    /**
     * Same flags as logOutUser, but the user is posted unchanged.
     */
    public static void updateUser(Context context, User user, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        sendUser(context, user, false, false, true, successListener, errorListener);
    }

    /**
     * Builds the three boolean query flags in a fixed order. If toJson throws, the exception is
     * only printed: no request is sent and neither listener is called.
     */
    private static void sendUser(Context context, User user, boolean newUser, boolean fbUser, boolean updateUser, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        try {
            String loginURL = URL_ROOT+USER_URL+"?";
            loginURL += "newUser="+(newUser?"true":"false")+"&";
            loginURL += "facebook="+(fbUser?"true":"false")+"&";
            loginURL += "update="+(updateUser?"true":"false");
            performJSONObjectPostRequest(context, user.toJson(), loginURL, successListener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the hash from the plain text before encoding. The email and password are
     * URL-encoded, while the hash is appended as is, e.g.
     * reset?email=a%40b.c&password=...&hash=....
     */
    public static void resetPassword(Context context, String email, String newPlainTextPassword, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        String hashPassword = Util.hashString(newPlainTextPassword);

        String url = URL_ROOT+RESET_PASS+"?";
        try {
            url += "email="+URLEncoder.encode(email, "UTF-8")+"&";
            url += "password="+URLEncoder.encode(newPlainTextPassword, "UTF-8")+"&";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url += "hash="+hashPassword;

        performJSONObjectGetRequest(context, url, successListener, errorListener);
    }

    /**
     * The user key is appended as is, without URL encoding. The spinner is shown.
     */
    public static void getMessagesFromUser(Context context, String userId, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + MESSAGES_FROM + "?userKey="+ userId;
        performJSONArrayGetRequest(context, url, successListener, errorListener, true);
    }

    public static void getMessagesToUser(Context context, String userId, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + MESSAGES_TO + "?userKey="+ userId;
        performJSONArrayGetRequest(context, url, successListener, errorListener, true);
    }

    /**
     * Same URL as getMessagesFromUser, but passes false, so no spinner is shown or hidden.
     */
    public static void getMessagesFromUserInBackground(Context context, String userId, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + MESSAGES_FROM + "?userKey="+ userId;
        performJSONArrayGetRequest(context, url, successListener, errorListener, false);
    }

    /**
     * Same URL as getMessagesToUser, but without the spinner.
     */
    public static void getMessagesToUserInBackground(Context context, String userId, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + MESSAGES_TO + "?userKey="+ userId;
        performJSONArrayGetRequest(context, url, successListener, errorListener, false);
    }

    /**
     * The message key is appended as is.
     */
    public static void getMessageWithKey(Context context, String key, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + MESSAGE_URL + "?messageKey="+ key;
        performJSONObjectGetRequest(context, url, successListener, errorListener);
    }

    /**
     * Overwrites the message's timeStamp with the current time in seconds as a double, e.g.
     * 1500000000123 ms gives 1500000000.123. The wrapped error listener lets callers pass null and
     * still have errors logged.
     */
    public static void sendMessage(final Context context, Message message, final Response.Listener<JSONObject> successListener, final Response.ErrorListener errorListener)
    {
        try {
            String fullURL = URL_ROOT + MESSAGE_URL;
            message.timeStamp = new Date().getTime() / 1000.0;
            performJSONObjectPostRequest(context, message.toJSON(), fullURL, successListener, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
                    tryErrorListener(errorListener, error);
				}
			});
        } catch (JSONException e) {
			e.printStackTrace();
			// When serialization fails, no request is sent and the error listener gets a null
			// error.
			tryErrorListener(errorListener, null);
		}
    }

    /**
     * Builds the sender from a fixed JSON user and addresses the message to the current user. Null
     * listeners mean failures are only logged. If the fixed JSON fails to parse, nothing is sent.
     */
    public static void sendThankYouForRatingMessage(Context context)
    {
        try {
            User fromUser = new User(new JSONObject("{\"fbId\":\"\",\"allowPush\":false,\"reported\":false,\"pushIdAndroid\":[],\"password\":\"PASSWORD_HASH_PLACEHOLDER\",\"pushId\":\"PUSH_ID_PLACEHOLDER\",\"pictureUrl\":\"http://lh4.ggpht.com/qi_dVTWjlgByxZEpnLxnHnz1jYlWxCJMldNCAJPXZd6JZ5LQoAZHUztyvFj20uxcdIENNqfU83XPmhm9tqMyASsBAls\",\"pictureBlobstoreKey\":\"AMIfv95rm8_Z5F_DY7izOaLdUpi-I9cLVNvOWAWxtVUjQXTT_Otw4LaiueUyDn_dBoEe9YMNcMoS4yeGG0dHCqIQHVhHJHLbQP784aOTA0BSeEdbjLeEAGIVNCZ4y1z5EGPaaGNJ6TOs4Etm1utszHGZ6pkiPhEhtVjueM-oXHolNz0dMnm5Yys\",\"allowEmail\":false,\"email\":\"sender@mail.example\",\"registered\":true,\"name\":\"Secret Message\",\"allowRandom\":false,\"key\":\"ahBzfnNlY3JldC1tZXNzYWdlchELEgR1c2VyGICAgIDT0JkKDA\",\"facebookEmail\":\"\"}"));
            User toUser = UserHandler.getCurrentUser();

            Message message = new Message();
            message.fromUser = fromUser;
            message.toUser = toUser;
            message.difficulty = 1.5;
            message.shape = ShapeFactory.getShape(ShapeType.SHAPE_HEART);
            message.timeLimit = -1;
            // sendMessage overwrites this with its own timestamp.
            message.timeStamp = new Date().getTime() / 1000.0;
            message.setMessageText("Thank you for rating Secret Message!", context);
            sendMessage(context, message, null, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Passes the current user's key so the request identifies who is asking.
     */
    public static void getRandomUser(Context context, User currentUser, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + USER_RANDOM_URL + "?userKey="+ currentUser.key;
        performJSONObjectGetRequest(context, url, successListener, errorListener);
    }

    /**
     * The key is appended as is. A null newPass skips encoding, and string concatenation then adds
     * the four letters null as the value.
     */
    public static void changePassword(Context context, User currentUser, String newPass, Response.Listener<JSONObject> successListener,Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + CHANGE_PASS;
        url += "?key="+currentUser.key;
        try {
            url += "&password="+ (newPass != null ? URLEncoder.encode(newPass, "UTF-8") : newPass);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        performJSONObjectGetRequest(context, url, successListener, errorListener);
    }

    /**
     * newName must not be null, because URLEncoder.encode throws NullPointerException on null.
     */
    public static void changeName(Context context, User currentUser, String newName, Response.Listener<JSONObject> successListener,Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + CHANGE_NAME;
        url += "?key="+currentUser.key;
        try {
            url += "&name="+ URLEncoder.encode(newName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        performJSONObjectGetRequest(context, url, successListener, errorListener);
    }

    /**
     * Works in two steps: a GET whose plain-text reply is used as the upload URL, then an upload
     * of the image to that URL. If the first step fails, errorListener is called and no upload
     * starts.
     */
    public static void uploadPicture(final Context context, final User currentUser, final File image, final Response.Listener<JSONObject> successListener, final Response.ErrorListener errorListener)
    {
        String url = URL_ROOT + UPLOAD_PICTURE;
        url += "?key="+currentUser.key;
        performStringGetRequest(context, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The file is named after the user's key, e.g. key abc gives abc.jpg.
                String filename = currentUser.key + ".jpg";
                performImageUploadRequest(context, response, image, filename, successListener, errorListener);
            }
        }, errorListener);
    }

    /**
     * Marks the message and its sender as reported and sends both at once. Each callback sets its
     * own done flag, and only the second to finish calls successCallback, once, with true only if
     * both succeeded and parsed. successCallback must not be null. Because the flags are static, a
     * new report must not start before the previous one finishes.
     */
    public static void reportMessage(final Context context, Message message, final Response.Listener<Boolean> successCallback, final Response.ErrorListener errorListener)
    {
        // Reset before sending, since the flags keep values from the last report.
        reportMessageResponse = false;
        reportUserResponse = false;
        reportSuccess = true;

        message.reported = true;
        message.fromUser.reported = true;

        // Volley delivers responses on the main thread, so these callbacks run one after another
        // and never update the flags at the same time.
        sendMessage(context, message, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                reportMessageResponse = true;
                try {
                    // The parsed message is thrown away; only whether the reply parses as a
                    // Message counts.
                    new Message(response, context);
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportSuccess = false;
                }
                if(reportUserResponse)
                    successCallback.onResponse(reportSuccess);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reportMessageResponse = true;
                reportSuccess = false;
                if(reportUserResponse)
                    successCallback.onResponse(reportSuccess);
            }
        });

        // Sends the sender as an update (update=true) so its reported flag is saved.
        sendUser(context, message.fromUser, false, false, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                reportUserResponse = true;
                try {
                    // As with the message, only a successful parse matters.
                    new User(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportSuccess = false;
                }
                if(reportMessageResponse)
                    successCallback.onResponse(reportSuccess);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reportUserResponse = true;
                reportSuccess = false;
                if(reportMessageResponse)
                    successCallback.onResponse(reportSuccess);

            }
        });
    }

    /**
     * error may be null, as when sendMessage fails to serialize; the log line then ends in "null".
     */
    private static void tryErrorListener(Response.ErrorListener listener, VolleyError error)
    {
        if(listener != null)
            listener.onErrorResponse(error);
        else
            Util.log("Error with null listener: "+error);
    }
}

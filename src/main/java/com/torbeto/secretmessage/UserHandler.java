/*
 * Keeps the logged-in user in a static field for in-memory access and, when needed, saves it as
 * JSON into the app's shared preferences.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.torbeto.secretmessage.models.User;

import org.json.JSONException;

//manages localstorage stuff for handling the logged in user

public class UserHandler
{
    private static User currentUser = null;

    public static User getCurrentUser()
    {
        return currentUser;
    }

    public static void setCurrentUser(Context context, User user)
    {
        currentUser = user;
        Session session = Session.getActiveSession();
        // A non-null user with an open Facebook session is held in memory only, with nothing
        // written. A null user always overwrites the stored JSON with an empty string.
        if(user != null && session != null && session.isOpened())
        {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try
        {
            // If serialisation throws, the put is skipped but commit still runs, so any earlier
            // stored value stays as it was.
            edit.putString("userJSON", user == null ? "" : user.toJson().toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        edit.commit();
    }
}

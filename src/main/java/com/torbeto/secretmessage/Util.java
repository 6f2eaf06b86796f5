/*
 * Gathers app-wide helpers: Facebook session and network checks, a stored flag saying whether ads
 * show, in-app billing flows that restore or buy the ad-removal item and update that flag, debug
 * logging under one tag, email validation, salted SHA-256 hashing, and storage of sent and
 * received message lists. Billing outcomes reach callers only through the two listener interfaces,
 * called from the billing helper's asynchronous callbacks. The ad flag lives in its own
 * preferences file, apart from the file holding messages.
 */
package com.torbeto.secretmessage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import com.facebook.Session;
import com.torbeto.secretmessage.iabutil.IabHelper;
import com.torbeto.secretmessage.iabutil.IabResult;
import com.torbeto.secretmessage.iabutil.Inventory;
import com.torbeto.secretmessage.iabutil.Purchase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;

public class Util
{
    private static final String LOG_TAG = "Secret Message";

    /**
     * Passed to the IabHelper that restoreRemoveAds builds; purchaseRemoveAds uses whatever helper
     * the caller supplies instead.
     */
    public static final String IAB_PUBLIC_KEY = "YOUR_IAB_PUBLIC_KEY";
    private static final String REMOVE_ADVERTS_SKU = "remove_adverts";

    private static final String ADVERTS_FILENAME = "adverts";
    /**
     * A missing key reads as true in getShowAds, so ads show until a restore or purchase stores
     * false.
     */
    private static final String ADVERTS_SHOW_KEY = "advertsRemoved";

    /**
     * Wrapped around every value hashed by hashString; changing either one changes every hash
     * produced.
     */
    private static final String SALT_START = "YOUR_SALT_START";
    private static final String SALT_END = "YOUR_SALT_END";

    public interface OnPurchaseRestoredListener
    {
        void onPurchaseRestored(boolean removeAdverts);
    }

    public interface OnAdvertsRemovedListener
    {
        /**
         * Result codes passed to onAdvertsRemoved to say how the purchase flow ended.
         */
        int PAYMENT_SUCCESSFUL = 0;
        int ALREADY_BOUGHT     = 1;
        int FAILURE            = 2;

        void onAdvertsRemoved(int result);
    }

    /**
     * A null active session short-circuits to false before isOpened is checked.
     */
    public static boolean isFacebookOpen()
    {
        return Session.getActiveSession() != null &&
                Session.getActiveSession().isOpened();
    }

    /**
     * A network that is still connecting counts as available; no active network gives false.
     */
    public static boolean hasInternet(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static boolean getShowAds(Context context)
    {
        return context.getSharedPreferences(ADVERTS_FILENAME, Context.MODE_PRIVATE).
            getBoolean(ADVERTS_SHOW_KEY, true);
    }

    public static void restoreRemoveAds(final Context context,
            final OnPurchaseRestoredListener listener)
    {
        // A new helper for each call, disposed once the inventory query has finished.
        final IabHelper helper = new IabHelper(context, IAB_PUBLIC_KEY);

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                // On setup failure the listener hears false and the stored flag is left unchanged.
                if(!result.isSuccess())
                {
                    listener.onPurchaseRestored(false);
                    Util.log("Problem setting up In-app Billing: " + result);
                }
                else
                {
                    helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
                    {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv)
                        {
                            // A failed query also reports false without touching the stored flag,
                            // so an earlier stored value is kept.
                            if(result.isFailure())
                            {
                                listener.onPurchaseRestored(false);
                            }
                            else
                            {
                                // Owning the SKU means ads are hidden: hasPurchase true gives
                                // showAds false, the listener receives true, and false is stored.
                                boolean showAds = !inv.hasPurchase(REMOVE_ADVERTS_SKU);
                                listener.onPurchaseRestored(!showAds);
                                // The flag is written after the listener runs, so a listener that
                                // calls getShowAds here still sees the old value.
                                setShowAds(context, showAds);
                            }
                            helper.dispose();
                        }
                    });
                }
            }
        });
    }

    public static void purchaseRemoveAds(final Activity activity, final IabHelper helper,
            final OnAdvertsRemovedListener listener)
    {
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                if(!result.isSuccess())
                {
                    listener.onAdvertsRemoved(OnAdvertsRemovedListener.FAILURE);
                    Util.log("Problem setting up In-app Billing: " + result);
                }
                else
                {
                    helper.launchPurchaseFlow(activity, REMOVE_ADVERTS_SKU, 10001,
                            new IabHelper.OnIabPurchaseFinishedListener()
                            {
                                public void onIabPurchaseFinished(IabResult result,
                                        Purchase purchase)
                                {
                                    //7: the item is already owned
                                    if(result.getResponse() == 7)
                                    {
                                        // Handled before the generic failure check, so an
                                        // already-owned item stores false and reports
                                        // ALREADY_BOUGHT rather than FAILURE.
                                        setShowAds(activity, false);
                                        listener.onAdvertsRemoved(
                                                OnAdvertsRemovedListener.ALREADY_BOUGHT);
                                    }
                                    else if(result.isFailure())
                                    {
                                        listener.onAdvertsRemoved(OnAdvertsRemovedListener.FAILURE);
                                    }
                                    else if(purchase.getSku().equals(REMOVE_ADVERTS_SKU))
                                    {
                                        // Only a purchase whose SKU matches clears the flag; a
                                        // successful result for another SKU calls no listener
                                        // method.
                                        setShowAds(activity, false);
                                        listener.onAdvertsRemoved(
                                                OnAdvertsRemovedListener.PAYMENT_SUCCESSFUL);
                                    }
                                    // Runs after every purchase outcome, whichever branch was
                                    // taken.
                                    if(helper != null) helper.dispose();
                                }
                            });
                }
            }
        });
    }

    /**
     * A null message is replaced by fixed text, so Log.d always gets a non-null string.
     */
    public static void log(String message)
    {
        if(message != null)
        {
            Log.d(LOG_TAG, message);
        }
        else
        {
            Log.d(LOG_TAG, "Null log message.");
        }
    }

    public static void log(String format, Object... args)
    {
        if(format != null)
        {
            // A format that does not match its args makes String.format throw, and that exception
            // reaches the caller.
            Log.d(LOG_TAG, String.format(format, args));
        }
        else
        {
            Log.d(LOG_TAG, "Null log format message.");
        }
    }

    public static void log(String message, Throwable thr)
    {
        if(message != null)
        {
            Log.d(LOG_TAG, message, thr);
        }
        else
        {
            Log.d(LOG_TAG, "Null log message.", thr);
        }
    }

    /**
     * Validate an email
     * @param email the email string to validate (can be null)
     * @return true if email is valid, and false otherwise
     */
    public static boolean checkValidEmail(String email)
    {
        // Null gives false before matching; matches requires the whole string to fit the pattern,
        // not just part of it.
        return
            email != null &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Converts the inputted password (as a string) to a hashed and salted SHA-256 password,
     * formatted as a hex string
     * @param unhashedPassword the unhashed password
     * @return the hashed password
     */
    public static String hashString(String unhashedPassword)
    {
        // The salt is fixed, so the same input always gives the same hex string; "abc" is hashed
        // as SALT_START + "abc" + SALT_END.
        String saltedPassword = addSalt(unhashedPassword);
        return sha256(saltedPassword);
    }

    /**
     * Add a salt to the start and end of the inputted string
     * @param unsaltedString the unsalted string to add a salt to
     * @return the salted string
     */
    private static String addSalt(String unsaltedString)
    {
        // A null argument becomes the text "null" through string concatenation, so it is hashed
        // rather than throwing.
        return SALT_START + unsaltedString + SALT_END;
    }

    /**
     * Get a SHA-256 hashed string from the inputted (unhashed) string
     * @param unhashedPassword the unhashed string
     * @return the SHA-256 hashed password, as a hex string without leading zeros
     */
    private static String sha256(String unhashedPassword)
    {
        //get message digest
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // The string's bytes come from getBytes with the platform default charset. BigInteger with
        // signum 1 reads the digest as a positive number. %02x pads only to two digits, so a
        // digest whose leading bytes are zero yields fewer than 64 hex characters.
        digest.reset();
        //hash string
        byte[] hash = digest.digest(unhashedPassword.getBytes());
        //convert bytes to hex
        return String.format("%02x", new BigInteger(1, hash));
    }

    /**
     * Called from the billing callbacks above; commit writes synchronously before returning.
     */
    static void setShowAds(Context context, boolean showAds)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(ADVERTS_FILENAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(ADVERTS_SHOW_KEY, showAds);
        editor.commit();
    }

    public static void saveMessages(Context context, boolean received, JSONArray messages)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // received picks the key: true stores under receivedMessages, false under sentMessages.
        // Each call replaces the whole stored list.
        edit.putString(received ? "receivedMessages" : "sentMessages", messages.toString());
        edit.commit();
    }

    public static JSONArray loadMessages(Context context, boolean received)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to "[]", giving an empty array.
        String jsonString = prefs.getString(received ? "receivedMessages" : "sentMessages",
                "[]");
        JSONArray array;
        try
        {
            array = new JSONArray(jsonString);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            // Stored text that does not parse also falls back to an empty array, so this method
            // never returns null.
            array = new JSONArray();
        }
        return array;
    }
}

/*
 * Builds a User from a server JSON object keyed by "userID", copies each optional field that is
 * present, saves the user to the database through the helper and returns it. Without "userID" it
 * returns null and writes nothing.
 */
package com.lorvavo.flashcards.sharing.converters;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.User;

import org.json.JSONObject;

public class UserConverter {

    public static final String LOG_TAG = UserConverter.class.getName();

    /**
     * Handed to every User this converter creates, which uses it to load and save itself.
     */
    FlashcardsHelper flashcardsHelper;

    public UserConverter(FlashcardsHelper flashcardsHelper) {
        this.flashcardsHelper = flashcardsHelper;
    }


    /**
     * Callers must handle a null result, which comes back whenever the JSON has no "userID" key.
     */
    public User json2user(final JSONObject jsonObject) {
        User user = null;
        if(jsonObject.has("userID")) {
            // optLong yields 0 when the value cannot be read as a number, so {"userID":"abc"}
            // creates a User with id 0.
            user = new User(flashcardsHelper, jsonObject.optLong("userID"));
            // Keys missing from the JSON leave the User's fields as its constructor set them;
            // present string fields are converted to text by optString.
            if(jsonObject.has("newat")) {
                user.setAccess_token(jsonObject.optString("newat"));
            }
            if(jsonObject.has("userName")) {
                user.setName(jsonObject.optString("userName"));
            }
            if(jsonObject.has("userFBID")) {
                user.setFb_id(jsonObject.optString("userFBID"));
            }
            if(jsonObject.has("sizeLimit")) {
                user.setSizeLimit(jsonObject.optLong("sizeLimit"));
            }
            if (jsonObject.has("totalSize")) {
                user.setTotalSize(jsonObject.optLong("totalSize"));
            }
            if(jsonObject.has("quota_expires")) {
                user.setQuotaExpires(jsonObject.optLong("quota_expires"));
            }
            if(jsonObject.has("productId")) {
                user.setProduct_id(jsonObject.optString("productId"));
            }
            // Saving once after all setters writes every copied field in a single call.
            user.saveToDatabase();

        }
        return user;
    }




}

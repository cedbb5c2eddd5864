/*
 * For each new-group entry, saves the owner with UserConverter and then the group folder with
 * GroupReader, both from the same JSON object, so the folder gets the owner's id. The auth user is
 * stored when positive. For a class owned by someone other than the logged-in user, a join alert
 * is broadcast. A JSONException from a bad entry stops the remaining entries.
 */
package com.lorvavo.flashcards.sharing.readers;

import android.content.Context;
import android.content.Intent;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.pojos.User;
import com.lorvavo.flashcards.sharing.SharingIntentService;
import com.lorvavo.flashcards.sharing.converters.UserConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewGroupsReader {

    private FlashcardsHelper flashcardsHelper;

    NewGroupsReader(FlashcardsHelper flashcardsHelper){
        this.flashcardsHelper = flashcardsHelper;
    }

    public void read(JSONArray NewGroups, long auth_user_id) throws JSONException {
        for(int i=0; i< NewGroups.length(); i++){
            JSONObject newGr = NewGroups.getJSONObject(i);
            UserConverter userConverter = new UserConverter(flashcardsHelper);
            User owner = userConverter.json2user(newGr);
            GroupReader groupReader=new GroupReader(flashcardsHelper);
            Folder folder = groupReader.json2folder(newGr, owner.getID());
            if(folder!=null){
                FolderSharingInfo sharingInfo = folder.getSharingInfo();
                // An auth_user_id of 0 leaves the folder's stored auth user as it is; GroupReader
                // has already saved the rest.
                if(auth_user_id > 0){
                    sharingInfo.setAuthUserId(auth_user_id);
                    folder.saveToDatabase();
                }
                if("Class".equals(sharingInfo.getType()) && sharingInfo.getOwnerId()!=flashcardsHelper.getLogInID()){
                    sendNotify("You have joined to class "+folder.getName());
                }
            }
        }
    }

    /**
     * Sends an app-wide broadcast with the sharing service action and the default category,
     * carrying the message in the "alert" extra.
     */
    private void sendNotify(String message) {
        Context appContext = FlashcardsHelper.getAppContext();
        Intent alertReceiverIntent = new Intent();
        alertReceiverIntent.putExtra("alert", message);
        alertReceiverIntent.setAction(SharingIntentService.ACTION_SHARING_INTENT_SERVICE);
        alertReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appContext.sendBroadcast(alertReceiverIntent);
    }
}

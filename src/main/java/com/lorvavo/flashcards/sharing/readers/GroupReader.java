/*
 * Turns one group JSON object into a local folder. It takes the folder that getFolderByGroupKey
 * returns for grpKey, always sets the given owner, and copies type, title and the users and decks
 * revisions only when present, so absent fields keep their stored values. The folder is saved and
 * returned.
 */
package com.lorvavo.flashcards.sharing.readers;

import android.util.Log;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;

import org.json.JSONObject;

public class GroupReader {

    private static final String LOG_TAG = GroupReader.class.getName();

    FlashcardsHelper flashcardsHelper;

    public GroupReader(FlashcardsHelper flashcardsHelper) {
        this.flashcardsHelper = flashcardsHelper;
    }

    public Folder json2folder(JSONObject json, long owner_id) {
         if(Installation.IS_DEBUG){
            Log.d(LOG_TAG, "json2folder : \n " + json.toString());
        }
        // Without grpKey nothing is looked up or saved and null is returned, which NewGroupsReader
        // checks for.
        if(json.has("grpKey")){
            long grpKey = json.optLong("grpKey");
            Folder folder = flashcardsHelper.getFolderByGroupKey(grpKey);
            FolderSharingInfo sharingInfo = folder.getSharingInfo();
            sharingInfo.setOwnerId(owner_id);
            if(json.has("type")){
                sharingInfo.setType(json.optString("type"));
            }
            if(json.has("title")){
                folder.setName(json.optString("title"));
            }
            if(json.has("usersRevision")){
                sharingInfo.setUsersRevision(json.optLong("usersRevision"));
            }
            if(json.has("decksRevision")){
                sharingInfo.setDecksRevision(json.optLong("decksRevision"));
            }
            folder.saveToDatabase();
            return folder;
        }
        return null;
    }
}

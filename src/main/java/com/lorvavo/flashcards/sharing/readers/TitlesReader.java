/*
 * Each key of the Titles object is a group key mapped to an array of [name, usersRevision, type],
 * which is written onto the folder that getFolderByGroupKey returns for that key. Example: "42":
 * ["Biology", 5, "Class"] names folder 42 Biology, with users revision 5 and type Class.
 */
package com.lorvavo.flashcards.sharing.readers;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitlesReader {

    FlashcardsHelper flashcardsHelper;

    public TitlesReader(FlashcardsHelper flashcardsHelper) {
        this.flashcardsHelper = flashcardsHelper;
    }

    public void read(JSONObject json) throws JSONException {
        JSONArray folders = json.names();
        for (int k=0;folders != null && k<folders.length();k++) {
            String title_key = folders.getString(k);
            // An array shorter than three entries makes getLong or getString throw, which stops
            // the remaining entries.
            JSONArray titles = json.getJSONArray(title_key);
            Folder title_folder=flashcardsHelper.getFolderByGroupKey(Long.valueOf(title_key));
            title_folder.setName(titles.getString(0));
            FolderSharingInfo ssl = title_folder.getSharingInfo();
            ssl.setUsersRevision(titles.getLong(1));
            ssl.setType(titles.getString(2));
            title_folder.saveToDatabase();
        }
    }
}

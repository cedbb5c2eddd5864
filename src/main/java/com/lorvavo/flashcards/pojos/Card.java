/*
 * Holds one flashcard row from the cards table and moves it between SQLite, JSON and an HTML page
 * for display. read fills the fields from a row and then loads the card's spaced-repetition state
 * from mgf_confidence. saveToDatabase first rebuilds the media JSON from the media table and then
 * writes the row back as an update or an insert. Each save also starts a DownloadImage task that,
 * off the main thread, downloads the image queued in imageHashMap, stores it as a JPEG in app
 * storage, records it in SharingManager.putMediaMap and saves the card again. getHtml builds the
 * display page from the card text, an image path and the screen size, and the iKnow counter sets
 * the chance that the card is shown.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.sharing.SharingManager;
import com.lorvavo.flashcards.tools.srs.MGFConfidence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card
{

    /**
     * Side codes compared with the requested side in weakMatchingKeyForSide and hasMediaOfType:
     * front is 0 and back is 1.
     */
    public static final int IMAGE_SIDE_FRONT     = 0;
    public static final int IMAGE_SIDE_BACK      = 1;
    public static final int IMAGE_SIDE_UNDEFINED = -1;
    public static final String LOG_TAG           = Card.class.getName();
    public static final int I_KNOW_MAX_VALUE     = 7;
    /**
     * Context and flag stored by saveToDatabase, so the background download in writeImageHashMap
     * can reach app storage and save the card again with the same inClass value.
     */
    Context                  appContext;
    boolean                  inClass;
    protected FlashcardsHelper flashcardsHelper;
    protected long             id       = 0;
    protected long             deck_id  = 0;
    protected long             format   = 0;
    protected String           question = "";
    protected String           answer   = "";
    protected String           media    = null;
    protected String           images   = null;
    protected String           resources = null;
    protected int              shared_id = 0;
    protected String           quizOptions;
    protected Long             color;
    /**
     * Count of times the card was marked as known; read and incIKnow recompute
     * probabilityToBeShown from it, but setIKnow does not.
     */
    protected long             iKnow = 0;
    protected long             bookmark = 0;
    protected MGFConfidence confidence = null;
    /**
     * Media waiting to be downloaded, keyed by long; writeImageHashMap only ever takes and removes
     * the entry under key 0.
     */
    protected LongSparseArray<Media> imageHashMap = new LongSparseArray<Media>();
    /**
     * Starts at 1, the same value that iKnow 0 gives; read and incIKnow replace it with 0.25
     * raised to iKnow.
     */
    protected double                 probabilityToBeShown = 1.;
    /**
     * Caches filled on the first call of getFrontImagePath or getBackImagePath; while non-empty
     * they are returned without another media lookup.
     */
    private   String                 frontImagePath = "";
    private   String                 backImagePath = "";

    public Card(FlashcardsHelper flashcardsHelper)
    {
        this.flashcardsHelper = flashcardsHelper;
    }
    /**
     * Loads the card at once; if no row has this id, the fields keep their defaults (id 0, empty
     * texts).
     */
    public Card(FlashcardsHelper flashcardsHelper, long ID)
    {
        this.flashcardsHelper = flashcardsHelper;
        read(ID);
    }

    /**
     * Leaves flashcardsHelper unset, so a card built this way carries text only; methods that
     * query the database need the other constructors.
     */
    public Card(Integer ID, long format, String question, String answer)
    {
        this.id = ID;
        this.format = format;
        this.question = question;
        this.answer = answer;
    }

    /**
     * Loads the row with this _id. When none matches, the fields stay as they were, and any error
     * is only logged, so callers cannot tell a missing row from a failure.
     */
    public void read(long _id)
    {
        SQLiteDatabase myDbHelper;

        Cursor cursor = null;

        myDbHelper = flashcardsHelper.getReadableDatabase();
        String whereClause =  "_id=" + _id;


        try
        {
            // The column order here must match the index order in readMembers, which reads by
            // position.
            String[] FIELDS_LIST = new String[] { "_id", "format", "front", "back",
                    "deck_id", "images", "media", "quizOptions",
                    "color",
                    "shared_id", "i_know", "bookmark", "resources" };
            cursor = myDbHelper.query("cards", FIELDS_LIST, whereClause, null, null, null, null);

            if (cursor.moveToFirst())
                readMembers(cursor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if(excMessage!= null)
                Log.e(LOG_TAG, excMessage);
        }

        if(cursor != null)
            cursor.close();
    }
    /**
     * Copies the current cursor row by position, then derives probabilityToBeShown and loads
     * confidence; readConfidence looks up by id, so it must run after id is set.
     */
    private void readMembers(Cursor cursor)
    {
        int i = 0;
        this.id = cursor.getInt(i++);
        this.format = cursor.getInt(i++);
        this.question = cursor.getString(i++);
        this.answer = cursor.getString(i++);
        this.deck_id = cursor.getInt(i++);
        this.images = cursor.getString(i++);
        this.media = cursor.getString(i++);
        this.quizOptions = cursor.getString(i++);
        this.color = cursor.getLong(i++);
        this.shared_id = cursor.getInt(i++);
        this.iKnow = cursor.getLong(i++);
        this.bookmark = cursor.getLong(i++);
        this.resources = cursor.getString(i);
        calculateProbabilityToBeShown();
        readConfidence();
    }
    /**
     * Writes the card as an update when a row with its id exists and as an insert otherwise, and
     * always returns true, even when the write threw and was only logged. Example: a new card with
     * id 0 finds no row, is inserted and takes the new row id; deck sharing is then left alone
     * because createCloud was decided before the insert.
     */
    public boolean saveToDatabase(Context context, boolean inClass, boolean updateDeckSharing)
    {
        // True only when the card had an id before this save, so deck sharing is refreshed for
        // existing cards and not for first inserts.
        boolean createCloud = false;
        if (this.id > 0)
            createCloud = true;


        final SQLiteDatabase database = flashcardsHelper.getDatabase();
        if(context != null)
            appContext = context;
        this.inClass = inClass;

        //---------------------------------------------------------------------------------
        this.media = getMedia();
        //---------------------------------------------------------------------------------
        String[] FIELDS_LIST = new String[] { "_id" };
        // The media column has just been refreshed from the media table; this lookup only decides
        // between update and insert.
        String whereClause = "_id=" + this.id;

        Cursor cursor = null;
        try
        {
            cursor = database.query("cards", FIELDS_LIST, whereClause, null, null, null, null);
            if (cursor.moveToNext())
            {
                update(database);
            }
            else
            {
                insert(database);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if (excMessage != null)
                Log.e(LOG_TAG, excMessage);
        }


        //----------------------------------------------------------------------------------------
        if (cursor != null)
            cursor.close();
        // Deck sharing is refreshed only for a card that already had an id and only if the deck
        // may be edited; saving the deck persists the new state.
        if(updateDeckSharing && createCloud)
        {
            Deck deck = new Deck(flashcardsHelper, this.deck_id);
            if(deck.canEdit())
            {
                deck.updateSharingInfoState();
                deck.saveToDatabase(context);
            }
        }

        // Every save starts a background pass over imageHashMap; when it is empty, the task does
        // nothing.
        new DownloadImage().execute(this);

        return true;
    }

    /**
     * Downloads and stores the media queued under key 0, records it for the deck in
     * SharingManager.putMediaMap, then saves this card again, which queues another pass. Media
     * already in the deck's list is skipped, so the same entry is not recorded twice. Only
     * IOException is caught, and in that case the entry stays queued.
     */
    public void writeImageHashMap(Card card)
    {
        if(imageHashMap.size() > 0)
        {
            // putMediaMap is static and shared by all cards; a list is created on first use for
            // each deck id.
            ArrayList<Media> mediaList = SharingManager.putMediaMap.get(card.getDeck_id());
            if(mediaList == null)
            {
                mediaList = new ArrayList<Media>();
                SharingManager.putMediaMap.put(card.getDeck_id(), mediaList);
            }
            if(!mediaList.contains(imageHashMap.get(0)))
            {
                try
                {
                    Media media = imageHashMap.get(0);
                    //----------------------------------------------------------------------------------------
                    // set up deck and card IDs in media
                    media.setCard_id(card.getID());
                    media.setDeck_id(card.getDeck_id());
                    //----------------------------------------------------------------------------------------

                    Context appContext = card.appContext;

                    //--------------------------------------------------------------------------------
                    // download files
                    String url = media.getUrl();
                    // Downloads only when there is a URL and no stored location yet; media already
                    // on disk is just saved and recorded.
                    if((url.length() > 0) && (media.getIsStored().length() == 0))
                    {
                        File outputFile;

                        // Holds a file name, not a directory: for shared_id 12 and uid 3 it is
                        // Image_12_3.jpg, written into the deck's folder inside the app-private
                        // media directory.
                        String imagesDirName = card.getNameForImage(media.getUid());
                        // now write the file here
                        File dir = appContext.getDir("media", 0);
                        File imagesDir = new File(dir, String.valueOf(card.getDeck_id()));
                        if(!imagesDir.exists())
                        {
                            boolean isMade = imagesDir.mkdirs();
                            if(Installation.IS_DEBUG)
                            {
                                Log.d(LOG_TAG, "imagesDir.mkdirs() : " + isMade);
                            }
                        }
                        outputFile = new File(imagesDir, imagesDirName);
                        String file = outputFile.getAbsolutePath();

                        Bitmap bitmap;
                        // The stream closes as soon as decoding ends; the bitmap is then
                        // recompressed as JPEG at quality 100, so the stored file is JPEG whatever
                        // the source format.
                        try (InputStream imageStream = new URL(media.getUrl()).openStream()) {
                            bitmap = BitmapFactory.decodeStream(imageStream);
                        }
                        // Content that is no image fails like a failed download.
                        if (bitmap == null) throw new IOException("No image at " + media.getUrl());
                        FileOutputStream fos = new FileOutputStream(file);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The compression result is only logged; whatever bytes the stream holds
                        // are written either way.
                        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        if(Installation.IS_DEBUG)
                        {
                            Log.d(LOG_TAG, "bitmap.compress() : " + compressed);
                        }
                        byte[] byteArray = stream.toByteArray();
                        fos.write(byteArray);
                        fos.close();

                        media.setIsStored("file://" + file);
                    }

                    // The media row is saved whether or not a download took place.
                    media.saveToDatabase();
                    //-------------------------------------------------------------------------------------------
                    mediaList.add(media);

                    // The entry is removed only after success; the save below then starts another
                    // DownloadImage for the next pass.
                    imageHashMap.remove(0);
                    card.media = card.getMedia();

                    // Passing true makes the deck's sharing state reflect the new media when the
                    // card already has an id.
                    boolean updateDeckSharing = true;
                    saveToDatabase(appContext, card.inClass, updateDeckSharing);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    String excMessage = e.getMessage();
                    if (excMessage != null)
                        Log.e(LOG_TAG, excMessage);
                }

            }
        }
    }

    /**
     * Keeps an explicit positive id as the row _id; otherwise SQLite picks one. The card's id
     * becomes the returned row id, which SQLiteDatabase.insert reports as -1 when no row was
     * inserted.
     */
    public void insert(SQLiteDatabase database)
    {
        long rowId = 0;
        ContentValues insertValues = new ContentValues();
        if (this.id > 0) insertValues.put("_id", this.id);
        putValues(insertValues);
        //---------------------------------------------------------------------------------
        rowId = database.insert("cards", null, insertValues);
        if (Installation.IS_DEBUG)
        {
            if (rowId > 0) Log.d(Card.LOG_TAG, "insert card " + rowId);
            else Log.d(Card.LOG_TAG, "not insert card '" + this.question + "' / '" + this.answer + "'");
        }
        this.id = rowId;
    }
    /**
     * Fills every column except _id, and on first save assigns shared_id as the next number in the
     * deck. Example: a deck whose cards hold shared_id 1, 2 and 5 gives 6. A failed lookup leaves
     * shared_id at 0, and 0 is written.
     */
    public void putValues(ContentValues values)
    {
        Cursor cursor = null;
        values.put("format", this.format);
        values.put("front", this.question);
        values.put("back", this.answer);
        values.put("deck_id", this.deck_id);
        values.put("resources", this.resources);
        values.put("media", this.media);
        values.put("images", this.images);
        values.put("quizOptions", this.quizOptions);
        values.put("color", this.color);
        values.put("i_know", this.iKnow);
        values.put("bookmark", this.bookmark);

        if (this.shared_id == 0)
        {
            try
            {
                cursor = flashcardsHelper.getDatabase().rawQuery("select max(shared_id)+1 from cards where deck_id=?",
                    new String[] { String.valueOf(this.deck_id) });
                // an empty deck yields NULL, so the first card starts at 1
                if (cursor.moveToFirst() && !cursor.isNull(0))
                    this.shared_id = cursor.getInt(0);
                else
                    this.shared_id = 1;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                String excMessage = e.getMessage();
                if(excMessage!= null)
                    Log.e(LOG_TAG, excMessage);
            }

            if (cursor != null)
                cursor.close();
        }
        values.put("shared_id", this.shared_id);

    }

    /**
     * Overwrites every column that putValues fills, for the row whose _id equals this id; when no
     * row matches, nothing changes.
     */
    public void update(SQLiteDatabase database)
    {
        ContentValues updateValues = new ContentValues();
        putValues(updateValues);
        database.update("cards", updateValues, "_id=" + id , null );
    }

	public long getID()
	{
		return this.id;
	}
	public void setID(long id)
	{
		this.id = id;
	}
	public long getDeck_id()
	{
		return this.deck_id;
	}
	public void setDeck_id(long id)
	{
		this.deck_id = id;
	}
	public long getFormat()
	{
		return this.format;
	}
	public void setFormat(long format)
	{
		this.format = format;
	}
	public String getQuestion()
	{
		return this.question;
	}
	public void setQuestion(String question)
	{
		this.question = question;
	}
	public String getAnswer()
	{
		return this.answer;
	}
	public void setAnswer(String answer)
	{
		this.answer = answer;
	}
    public String getHtml(int orientation, String language, int screenWidth, int screenHeight, String layoutText,
                          String imagePath, boolean isFront)
    {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n" + "<html lang=\"").append(language).append("\">\n").append("<head>\n").
            append("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        html.append("<style type='text/css'>\n");

        // Caps the body at 96 percent of the screen height: a height of 1000 gives 960px.
        html.append("body { max-height = ").append((int)(0.96*screenHeight)).append("px; ");
        // Language codes beginning with el switch the body to a serif font.
        if(language.length() > 1 && (language.substring(0,2).equals("el")))
        {
            html.append("font-family: serif; ");
        }
        // Only the front side is tinted with the confidence colour.
        if(isFront)
            html.append("background-color: ").append(getConfidenceColorForCSS());
        html.append("}\n");
        if(imagePath.length() == 0)
        {
            html.append(getOnlyTextCss(screenWidth, screenHeight));
        }
        else
        {
            // The modification time is appended to the image URL on newer platforms, so the URL
            // changes whenever the file changes.
            long lastModified = new File(imagePath.substring(7)).lastModified(); // cut out file://
            // check whether the card text is empty once the HTML is stripped
            if(Html.fromHtml(layoutText).toString().trim().length() != 0)
            {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    // split screen into two parts along the screen width
                    appendLandscapeCss(screenWidth, screenHeight, imagePath, html, lastModified);
                }
                else
                {
                    appendPortraitCss(screenWidth, screenHeight,  html, imagePath, lastModified);
                }
            }
            else
            {
                appendOnlyImageCss(screenWidth, screenHeight, imagePath, html, lastModified);
            }
        }
        html.append("</style>");
        html.append("<script src=\"file:///android_asset/JavaScriptsNcss/card.js\" " +
            "type=\"text/javascript\"></script>\n" + "</head>\n");
        // Landscape floats the text block to the left so the image cell can sit beside it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            html.append("<body margin: 0; padding: 0;><div style=\"float: left; \"><div id=\"cardHTML\">");
        }
        else
        {
            html.append("<body margin: 0; padding: 0;><div><div id=\"cardHTML\">");
        }
        // Newlines in the card text become line breaks in the page.
        html.append(layoutText.replace("\n", "<br />"));

        html.append("</div></div>");

        html.append("<div id=\"cardImage\"></div></body>"); // << IMAGE DIV >>
        html.append("</html>");
        return html.toString();
    }

    /**
     * Maps discreteConfidence to a translucent colour, cycling every five levels: 0 red, 1 orange,
     * 2 yellow, 3 light green, 4 blue. Level 7 gives 7 % 5 = 2, which is yellow. A negative level
     * gives a negative remainder and keeps the grey default, as does a card with no confidence
     * loaded.
     */
    public String getConfidenceColorForCSS() {
        // translucent light grey
        String color = "rgba(242,242,242,0.2);";
        if (confidence == null)
            return color;
        switch (confidence.discreteConfidence() % 5)
        {
            case 0:
                color = "rgba(255,0,0,0.2);";
                break; // red
            case 1:
                color = "rgba(255,153,0,0.2);";
                break; // orange
            case 2:
                color = "rgba(251,255,0,0.2);";
                break; // yellow
            case 3:
                color = "rgba(51,255,0,0.2);";
                break; // light green
            case 4:
                color = "rgba(51,133,255,0.2);";
                break; // blue
            default:
                break; // keep default
        }
        return color;
    }

    /**
     * Gives the text one third of the width and the image two thirds, both at 95 percent of the
     * height: a 1200 by 800 screen gives cells 400px and 800px wide and 760px high. Platforms
     * below API 16 get the plain URL without the modification-time query.
     */
    public void appendLandscapeCss(int screenWidth, int screenHeight, String imagePath, StringBuilder html, long lastModified) {
        html.append("#cardHTML {text-align: center; display: table-cell; vertical-align: middle; padding:2px; " +
            "width:").append(screenWidth / 3).append("px; height:").append(screenHeight * 95 / 100).append("px; ").
            append("}\n").append("#cardImage {text-align: center; display: table-cell; vertical-align: middle; padding:2px;").
            append("width:").append(screenWidth * 2 / 3).append("px; height:").append(screenHeight * 95 / 100).append("px; ").
            append("\n");
        if (Build.VERSION.SDK_INT < 16)
            html.append("background: url(").append(imagePath).append(");\n");
        else
            html.append("background: url(").append(imagePath).append("?").append(lastModified).append(");\n");
        html.append("background-size: contain; \nbackground-position:center; \nbackground-repeat: no-repeat;\n}\n");
    }

    /**
     * Hides the text block and gives the image the full width and 95 percent of the height.
     */
    public void appendOnlyImageCss(int screenWidth, int screenHeight, String imagePath, StringBuilder html, long lastModified) {

        html.append("#cardHTML {text-align: center; display: none; vertical-align: middle; padding: 2px; }\n" + "#cardImage {text-align: center; " +
            "display: table-cell; vertical-align: middle; padding: 2px;  \n" +
            "width: ").append(screenWidth).append("px; height: ").append(screenHeight * 95 / 100).append("px; ").append("\n");
        if (Build.VERSION.SDK_INT < 16)
            html.append("background: url(").append(imagePath).append(");\n");
        else
            html.append("background: url(").append(imagePath).append("?").append(lastModified).append(");\n");
        html.append("background-size: contain; \nbackground-position:center; \nbackground-repeat: no-repeat;\n}\n");
    }

    /**
     * Mirror of appendOnlyImageCss: the text fills the width at 95 percent of the height, and the
     * image block is hidden.
     */
    public String getOnlyTextCss(int screenWidth, int screenHeight) {
        return ("#cardHTML {text-align: center; display: table-cell; vertical-align: middle; padding: 2px; \n" +
            "width: " + screenWidth + "px; height: " + screenHeight * 95 / 100  + "px;}\n" +
            "#cardImage {text-align: center; display: none; vertical-align: middle; padding:2px; }\n");
    }

    /**
     * Stacks text over image at full width, with 30 and 65 percent of the height: an 800px-high
     * screen gives 240px and 520px.
     */
    public void appendPortraitCss(int screenWidth, int screenHeight, StringBuilder html , String imagePath, long lastModified) {
        html.append("#cardHTML {text-align: center; display: table-cell; vertical-align: middle; padding:2px; " +
            "width:").append(screenWidth).append("px; height:").append(screenHeight * 30 / 100).append("px; ").append("}\n").
            append("#cardImage {text-align: center; display: table-cell; vertical-align: middle; padding:2px;").
            append("width:").append(screenWidth).append("px; height:").append(screenHeight * 65 / 100).append("px; ").append("\n");
        if (Build.VERSION.SDK_INT < 16)
            html.append("background: url(").append(imagePath).append(");\n");
        else
            html.append("background: url(").append(imagePath).append("?").append(lastModified).append(");\n");
        html.append("background-size: contain; \nbackground-position:center; \nbackground-repeat: no-repeat;\n}\n");
    }

    /**
     * Rebuilds the media JSON from every media row of this card as
     * {"images":[...],"sounds":[...]}, leaving out empty arrays; any type other than image goes
     * under sounds. When the card has no media rows, or a query fails, this.media keeps its
     * previous value, and that value is returned.
     */
    public String getMedia()
    {
        JSONObject jsonMedia = new JSONObject();
        JSONArray images = new JSONArray();
        JSONArray sounds = new JSONArray();
        //---------------------------------------------------------------------------------------------------------
        Cursor cursor = null;
        try
        {
            cursor = flashcardsHelper.getDatabase().query
                    ("media", new String[] { "_id" },
                     "card_id=" + id, null, null, null, null);

            while (cursor.moveToNext())
            {
                Media media = new Media(flashcardsHelper, cursor.getLong(0));
                if (media.getType() == Media.MEDIA_TYPE_IMAGE)
                    images.put(media.toJSON());
                else
                    sounds.put(media.toJSON());
            }
            // now put it together
            if (images.length() > 0)
                jsonMedia.put("images", images);
            if (sounds.length() > 0)
                jsonMedia.put("sounds", sounds);
            //-----------------------------------------------------
            // set media and return
            if (jsonMedia.length() > 0)
                this.media = jsonMedia.toString();
            //-----------------------------------------------------
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if(excMessage!= null)
                Log.e(LOG_TAG, excMessage);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if(excMessage!= null)
                Log.e(LOG_TAG, excMessage);
        }
        //---------------------------------------------------------------------------------------------------------
        if (cursor != null) cursor.close();
        return this.media;

    }

    public void setMedia(String media)
    {
        this.media = media;
    }
    public String getImages()
    {
        return this.images;
    }
    public void setImages(String images)
    {
        this.images = images;
    }
    public String getResources()
    {
        return this.resources;
    }
    public void setResources(String resources)
    {
        this.resources = resources;
    }

    public String getQuizOptions()
    {
        return this.quizOptions;
    }
    public void setQuizOptions(String quizOptions)
    {
        this.quizOptions = quizOptions;
    }

    public Long getColor()
    {
        return this.color;
    }
    public void setColor(Long color)
    {
        this.color = color;
    }
	public int getShared_id()
	{
		return this.shared_id;
	}
	public void setShared_id(int shared_id)
	{
		this.shared_id = shared_id;
	}

    /**
     * Copies the text, format, shared_id, quiz options and colour into a new card in the given
     * deck, saves it, then copies the media records and files. The copy starts with id 0, so it is
     * inserted, and its deck's sharing state is not refreshed. iKnow, bookmark, images and
     * resources are not copied, and the copy keeps the same shared_id in its new deck.
     */
    public void clone(Context context, long deck_id)
    {
        Card newCard = new Card(flashcardsHelper);
        // clone this card and all the media to a new one for a specific Deck
        newCard.format = this.format;
        newCard.question = this.question;
        newCard.answer = this.answer;
        newCard.deck_id = deck_id;
        newCard.shared_id = this.shared_id;
        newCard.quizOptions = this.quizOptions;
        newCard.color = this.color;

        newCard.saveToDatabase(context, false, true);
        //--------------------------------------------------------------------------------------------
        // we need to create new files for new media
        //--------------------------------------------------------------------------------------------
        try
        {
            cloneMedia(newCard);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if(excMessage!= null)
                Log.e(LOG_TAG, excMessage);
        }
    }
    private void cloneMedia(Card newCard) throws IOException
    {

        FileChannel outChannel, inChannel;

        FileOutputStream outputStream;
        FileInputStream inputStream;
        //----------------------------------------------------------
        SparseArray<Media> mediaSparseArray = getMedias();
        for (int i = 0; i < mediaSparseArray.size(); i++)
        {
            Media media = mediaSparseArray.valueAt(i);
            Media newMedia = new Media(flashcardsHelper);
            newMedia.setSide(media.getSide());
            newMedia.setUrl(media.getUrl());
            newMedia.setCard_id(newCard.getID());
            newMedia.setDeck_id(newCard.getDeck_id());
            newMedia.setType(media.getType());
            newMedia.setUid(media.getUid());
            String filePath = media.getMediaPath(newCard);
            newMedia.setIsStored("file://" + filePath);
            newMedia.saveToDatabase();

            try
            {
                outputStream = new FileOutputStream(filePath);
                outChannel = outputStream.getChannel();
                inputStream = new FileInputStream(media.getIsStored().substring(7));
                inChannel = inputStream.getChannel();

                inChannel.transferTo(0, inChannel.size(), outChannel);

                inChannel.close();
                outChannel.close();
                inputStream.close();
                outputStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first media row of this card with type 1 on the given side, or null when there
     * is none or the query fails.
     */
    public Media getSideSound(int side)
    {
        Media media = null;
        Cursor cursor = null;
        try
        {
            cursor = flashcardsHelper.getDatabase().query
                ("media",
                new String[] { "_id" },
                "card_id=? and type=? and side=?",
                 new String[] { String.valueOf(id), String.valueOf(1L),  String.valueOf(side)}, null, null, null);
            if (cursor.moveToNext())
                media = new Media(flashcardsHelper, cursor.getLong(0));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if (excMessage != null)
                Log.e(LOG_TAG, excMessage);
        }
        if (cursor != null)
            cursor.close();
        return media;
    }

    public long getIKnow()
    {
        return this.iKnow;
    }
    public void setIKnow(long i_know)
    {
        this.iKnow = i_know;
    }
    /**
     * Adds amount (a negative amount lowers the count) and recomputes the show probability: iKnow
     * 1 plus 1 gives 2 and a probability of 0.0625.
     */
    public long incIKnow(long amount)
    {
        iKnow += amount;
        calculateProbabilityToBeShown();
        return iKnow;
    }

    public long getBookmark()
    {
        return this.bookmark;
    }
    public void setBookmark(long bookmark)
    {
        this.bookmark = bookmark;
    }

    public LongSparseArray<Media> getImageHashMap()
    {
        return imageHashMap;
    }

    /**
     * exp(log(0.25)) is 0.25, so the probability is 0.25 to the power iKnow: 1 at 0, 0.25 at 1,
     * 0.0625 at 2. Each known mark cuts it to a quarter.
     */
    private void calculateProbabilityToBeShown()
    {
        double a = Math.log(0.25);
        double k = iKnow;
        double b = Math.exp(a);
        probabilityToBeShown = Math.pow(b, k);
    }

    public double getProbabilityToBeShown()
    {
        return probabilityToBeShown;
    }
    // equals - override for list logic of cards
    @Override
    public boolean equals(Object o) {
        // Equality rests on id alone, whatever the content, so two unsaved cards with id 0 count
        // as equal in list lookups.
        if(o instanceof Card)
        {
            Card eCard = (Card)o;
            if(this.id == eCard.id)
                return true;
        }
        return false;
    }

    /**
     * Builds the exported form of the card: ID carries shared_id rather than the row id, resources
     * are rebuilt from the media table, and quizOptions and color are included only when present.
     * quizOptions must hold a JSON array string; anything else throws JSONException to the caller.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.putOpt("ID", this.getShared_id());
        json.putOpt("question", this.getQuestion());
        json.putOpt("answer", this.getAnswer());
        json.putOpt("format", this.getFormat());
        //------------------------------------------------------------------------------
        String str;
        //------------------------------------------------------------------------------
        // this is generic list of resources, linked to the card
        str = this.getResourcesJSON();
        if(str != null && str.length() > 0)
            json.putOpt("resources", new JSONArray(str));
        //------------------------------------------------------------------------------
        if(this.getQuizOptions() != null)
        {
            if(this.getQuizOptions().length() > 0)
            {
                JSONArray jsonOptions = new JSONArray(this.getQuizOptions());
                if (jsonOptions.length() > 0)
                    json.putOpt("quizOptions", jsonOptions);
            }
        }
        //------------------------------------------------------------------------------
        if(this.getColor() != null)
            json.putOpt("color", this.getColor());

        return json;
    }

    /**
     * Serialises every media row of this card, of any type, as a JSON array and stores it in
     * resources. With no rows, or on failure, the previous resources value is returned.
     */
    public String getResourcesJSON()
    {
        JSONArray resources = new JSONArray();
        Cursor cursor = null;
        try
        {
            cursor = flashcardsHelper.getDatabase().query
                ("media", new String[] { "_id" },
                "card_id=" + id, null, null, null, null);

            while (cursor.moveToNext())
            {
                Media media = new Media(flashcardsHelper, cursor.getLong(0));
                resources.put(media.toJSON());
            }
            if (resources.length() > 0)
                this.resources = resources.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if (excMessage != null)
                Log.e(LOG_TAG, excMessage);
        }
        if (cursor != null)
            cursor.close();
        return this.resources;
    }

    /**
     * Keys each media by its uid cast to int, so two rows with the same uid keep only the one read
     * later. SparseArray iterates in ascending key order.
     */
    public SparseArray<Media> getMedias()
    {
        SparseArray<Media> mediaSparseArray = new SparseArray<Media>();
        Cursor cursor = null;
        try
        {
            cursor = flashcardsHelper.getDatabase().query
                ("media", new String[] { "_id" },
                "card_id=" + id, null, null, null, null);

            while (cursor.moveToNext())
            {
                Media media = new Media(flashcardsHelper, cursor.getLong(0));
                mediaSparseArray.put((int) media.getUid(), media);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if (excMessage != null)
                Log.e(LOG_TAG, excMessage);
        }
        if (cursor != null)
            cursor.close();
        return mediaSparseArray;
    }

    /**
     * True when deck_sharing_info has a row for this card's deck with key greater than 0; a query
     * error counts as not shared.
     */
    public boolean isShared()
    {
        boolean shared = false;

        SQLiteDatabase readableDatabase = flashcardsHelper.getDatabase();
        Cursor cursor = null;
        String where = "_id=" + deck_id
            + " and key>0";
        try
        {
            String[] FIELDS_LIST = new String[] { "_id" };
            cursor = readableDatabase.query("deck_sharing_info", FIELDS_LIST, where, null, null, null, null);
            if (cursor.moveToNext())
                shared = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String excMessage = e.getMessage();
            if(excMessage!= null)
                Log.e(LOG_TAG, excMessage);
        }
        if(cursor != null)
            cursor.close();
        return shared;
    }

    /**
     * Example: shared_id 12 with uid 3 gives Image_12_3.jpg, and uid 0 or below gives
     * Image_12.jpg. The name depends on shared_id, which putValues assigns on first save.
     */
    public String getNameForImage(long uid)
    {
        StringBuilder fileName = new StringBuilder("Image_");
        fileName.append(getShared_id());
        if(uid > 0)
            fileName.append("_").append(uid);
        fileName.append(".jpg");
        return fileName.toString();
    }

    /**
     * Looks up the back image once and caches it. The stored location is used only when it is
     * longer than seven characters, and its first seven characters are cut off. Once cached, the
     * path is not read again even if the media changes.
     */
    public String getBackImagePath(Deck currentDeck)
    {
        if(backImagePath.length() == 0)
        {
            Media currentMedia = new Media(flashcardsHelper, deck_id, id, currentDeck.getImageSide(), currentDeck.getSecondImageSide(), 1L, 0L);
            String imageFileUrl = currentMedia.getIsStored();
            if(imageFileUrl.length() > 7)
                backImagePath = imageFileUrl.substring(7);
        }
        return backImagePath;
    }

    /**
     * Same lookup for the front, with 0L in place of 1L; here the stored location is kept whole,
     * prefix included.
     */
    public String getFrontImagePath(Deck currentDeck)
    {
        if(frontImagePath.length() == 0)
        {
            Media currentMedia = new Media(flashcardsHelper, deck_id, id, currentDeck.getImageSide(), currentDeck.getSecondImageSide(), 0L, 0L);
            String imageFileUrl = currentMedia.getIsStored();
            if(imageFileUrl.length() > 7)
                frontImagePath = imageFileUrl;
        }
        return frontImagePath;
    }

    /**
     * Created on first request, so callers always get an object; readConfidence replaces it when
     * mgf_confidence has a row for this card.
     */
    public MGFConfidence getConfidence()
    {
        if (confidence == null)
            confidence = new MGFConfidence();
        return confidence;
    }
    public void setConfidence(MGFConfidence confidence)
    {
        this.confidence = confidence;
    }
    /**
     * Reads the mgf_confidence row whose _id is this card's id, and passes its confidence column
     * to MGFConfidence under the key successRate. With no row, confidence is left untouched.
     */
    private void readConfidence() {
        String[] FIELDS_LIST = new String[] { "confidence",
            "lastModifiedTime",
            "srsScheduleInterval"};

        SQLiteDatabase readableDatabase = flashcardsHelper.getReadableDatabase();
        String where = "_id=" + id;
        Cursor cursor = readableDatabase.query("mgf_confidence", FIELDS_LIST, where, null, null, null, null);
        if(cursor.moveToFirst())
        {
            Map<String, Double> rawConfidenceMap = new HashMap<>();
            rawConfidenceMap.put("successRate", cursor.getDouble(0));
            rawConfidenceMap.put("lastModifiedTime", cursor.getDouble(1));
            rawConfidenceMap.put("srsScheduleInterval", cursor.getDouble(2));
            confidence = new MGFConfidence(rawConfidenceMap);
        }
        cursor.close();
    }
    /**
     * Upserts the confidence row under this card's id, and does nothing when no confidence was
     * ever set or created. The lookup cursor is closed before the write.
     */
    public void saveConfidence()
    {
        if(confidence == null)
            return;
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("confidence", confidence.getConfidence());
        values.put("lastModifiedTime", confidence.getLastModifiedTime());
        values.put("srsScheduleInterval", confidence.getSrsScheduleInterval());
        SQLiteDatabase database = flashcardsHelper.getDatabase();
        String whereClause = "_id=" + id;
        Cursor cursor = database.query("mgf_confidence", new String[]{"_id"}, whereClause, null, null, null, null);
        if(cursor.moveToFirst())
        {
            cursor.close();
            database.update("mgf_confidence", values, whereClause , null );
        }
        else
        {
            cursor.close();
            database.insert("mgf_confidence", null, values);
        }
    }
    /**
     * Key for matching this side of the card loosely: the side's text with HTML and surrounding
     * spaces removed. When that side has an image, the key is instead an MD5-based string of the
     * card id, or the plain id string if MD5 is unavailable.
     */
    public String weakMatchingKeyForSide(int imageSide) {
        String key = (imageSide == IMAGE_SIDE_FRONT ? question : answer);
        key = Html.fromHtml(key).toString().trim();
        if(hasMediaOfType(imageSide, Media.MEDIA_TYPE_IMAGE))
            key = md5id();
        return key;
    }
    private String md5id() {
        String idString = String.valueOf(id);
        try {
            idString = Installation.getMD5(idString).toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return idString;
    }
    /**
     * Decides by the first media of the given type, in uid order. A positive media side must equal
     * the requested side, while a side of 0 or below defers to the deck's image side. Example: an
     * image with side 0 in a deck whose image side is 1 matches a request for side 1 only.
     */
    private boolean hasMediaOfType(int imageSide, long mediaType) {
        boolean hasMediaOfType = false;
        SparseArray<Media> mediaSparseArray = getMedias();
        for (int i = 0; i < mediaSparseArray.size(); i++) {
            Media media = mediaSparseArray.valueAt(i);
            long side = media.getSide();
            if (mediaType == media.getType()) {
                hasMediaOfType = true;
                Deck currentDeck = flashcardsHelper.getCurrentDeck(deck_id);
                long imageSideDeck = currentDeck.getImageSide();
                if (side > 0) {
                    if (imageSide == side) {
                        hasMediaOfType = true;
                    } else {
                        hasMediaOfType = false;
                    }
                } else {
                    if (imageSide == imageSideDeck) {
                        hasMediaOfType = true;
                    } else {
                        hasMediaOfType = false;
                    }
                }
                break;
            }

        }
        return hasMediaOfType;
    }
    /**
     * Runs writeImageHashMap on a background thread for the card passed to execute; saveToDatabase
     * passes the card itself.
     */
    public class DownloadImage extends AsyncTask<Card, Void, Void>
    {
        @Override
        protected Void doInBackground(Card... params)
        {
            Card card = params[0];
            writeImageHashMap(card);
            return null;
        }
    }

}

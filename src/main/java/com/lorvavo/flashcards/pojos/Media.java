/*
 * Represents one media row of a card (image, sound or drawing) and moves it between the SQLite
 * "media" table, JSON and files on disk. Each loading constructor fills the object through
 * readFields, which reads columns by position in the order of FIELDS. saveToDatabase then picks
 * insert or update by whether a row with the current id exists, and both fill their values through
 * putValues. The static image helpers form one pipeline: scalePicture asks getScaledBitmapOptions
 * for a downsampling factor, decodes the file, passes the bitmap through rotateImage to apply its
 * EXIF orientation, and writes a JPEG into the deck's folder under the app's private "media"
 * directory, the same folder getMediaPath builds paths in.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media Object
 *
 */
public class Media  {

    private static final String LOG_TAG = Media.class.getName();

    /**
     * Codes stored in the type column and compared in the side-picking constructor and
     * getMediaPath; only image and sound get a file name prefix and extension there.
     */
    public static final long MEDIA_TYPE_IMAGE = 0l;
    public static final long MEDIA_TYPE_SOUND = 1l;
    public static final long MEDIA_TYPE_DRAW = 2l;
    /**
     * Bounding box for getScaledBitmapOptions: an image taller than 808 or wider than 1216 pixels
     * is decoded at a reduced sample size.
     */
    public static final float IMAGE_HEIGHT = 808.0f;
    public static final float IMAGE_WIDTH = 1216.0f;
    
    private FlashcardsHelper flashcardsHelper;

    /**
     * The position of each name here is the index readFields reads, so reordering this array
     * changes which value lands in which field.
     */
    final String[] FIELDS = {
            "_id",
            "deck_id",
            "card_id",
            "type",
            "uid",
            "url",
            "side",
            "is_stored",
            "remove"
    };

    /**
     * Fields
     */
    private long id;
    private long deck_id;
    private long card_id;
    private long uid = 0;
    private long type = 0;
    private String url;
    /**
     * -1 means no explicit side; the side-picking constructor treats such rows as defaults chosen
     * by uid.
     */
    private long side = -1;
    /**
     * Any non-empty text marks the media as stored locally in toJSON.
     */
    private String isStored = "";
    private long remove = 0;

    /**
     * Constructor from a FlashcardsHelper
     * @param flashcardsHelper
     */
    public Media(FlashcardsHelper flashcardsHelper) {
        // Nothing is loaded and id stays 0, so saveToDatabase inserts a new row unless setId is
        // called first.
        this.flashcardsHelper = flashcardsHelper;
    }

    /**
     * Constructor from database using mediaID
     * @param flashcardsHelper
     */
	public Media(FlashcardsHelper flashcardsHelper, long mediaID) {
		this.flashcardsHelper = flashcardsHelper;

        SQLiteDatabase db = this.flashcardsHelper.getDatabase();

        Cursor cursor = null;
        String whereClause = "_id=" + mediaID;

        try {

            cursor = db.query("media",
                    FIELDS,
                    whereClause,
                    null,
                    null,
                    null,
                    null);

            // With no matching row every field keeps its default, so id stays 0 and side stays -1.
            if (cursor.moveToFirst()) {
                readFields(cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        }
        // The close comes after the catch so the cursor is released whether the query succeeded or
        // threw.
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Constructor that looks up a media by deck, card, uid and type
     * @param flashcardsHelper
     * @param deck_id
     * @param card_id
     * @param uid
     */
    public Media(FlashcardsHelper flashcardsHelper,  long deck_id, long card_id, long uid, long type) {

        this.flashcardsHelper = flashcardsHelper;

        this.deck_id = deck_id;
        this.card_id = card_id;
        this.uid = uid;
        this.type = type;

        Cursor cursor = null;

        try {

            // With a null column list the cursor holds every column in table order, so readFields'
            // fixed indexes match only if the table's columns run in the same order as FIELDS.
            cursor = flashcardsHelper.getDatabase().query("media",
                    null,
                    "deck_id=? and card_id=? and uid=? and type=?",
                    new String[] {String.valueOf(deck_id), String.valueOf(card_id), String.valueOf(uid), String.valueOf(type)},
                    null,
                    null,
                    null,
                    null);

            // Only the first matching row is read; if none matches, the given deck, card, uid and
            // type stay set with id 0, so a later saveToDatabase inserts them as a new row.
            if (cursor.moveToNext()) {
                this.readFields(cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }

    }
    /**
     * Constructor that picks the media of a card for the given side
     * @param flashcardsHelper
     * @param side1Default
     * @param side2Default
     * @param side
     */
    public Media(FlashcardsHelper flashcardsHelper, long deck_id, long card_id, long side1Default, long side2Default, long side, long type) {
        Cursor cursor = null;

        String whereClause = "card_id=" + card_id + " and deck_id=" + deck_id + " and type=" + type;

        this.flashcardsHelper = flashcardsHelper;
        SQLiteDatabase db = this.flashcardsHelper.getDatabase();

        try {
            // Rows are sorted by uid, so the loop below meets uid 0 before uid 1.
            cursor = db.query("media",
                    FIELDS,
                    whereClause,
                    null,
                    null,
                    null,
                    "uid");


            // The first row passing any of the three tests wins, even if a row with an explicit
            // side comes later. Example with side1Default 1, side2Default 2, side 2 and rows uid 0
            // and uid 1 both at side -1: uid 0 fails all tests, uid 1 passes the third and is
            // read. If no row passes, the fields stay at their defaults.
            while(cursor.moveToNext())
            {
                long uid = cursor.getLong(4);
                long mediaSide = cursor.getLong(6);

                if (mediaSide == side)
                {
                    // explicit side and found, so its the good one
                    readFields(cursor);
                    break;
                }

                if (side1Default == side && uid == 0 && mediaSide == -1)
                {
                    // first media without an explicit side is the default for side 1
                    readFields(cursor);
                    break;
                }

                // The second media without an explicit side is the default for side 2.
                if (side2Default == side && uid == 1 && mediaSide == -1)
                {
                    readFields(cursor);
                    break;
                }
            }

        } catch (Exception e){
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG,  e.getMessage());

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void readFields(Cursor cursor)
    {
        id = cursor.getLong(0);
        deck_id = cursor.getLong(1);
        card_id = cursor.getLong(2);
        type = cursor.getLong(3);
        uid = cursor.getLong(4);
        url = cursor.getString(5);
        side = cursor.getLong(6);
        isStored = cursor.getString(7);
        remove = cursor.getLong(8);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDeck_id() {
        return deck_id;
    }

    public void setDeck_id(long deck_id) {
        this.deck_id = deck_id;
    }

    public long getCard_id() {
        return card_id;
    }

    public void setCard_id(long card_id) {
        this.card_id = card_id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSide() {
        return side;
    }

    public void setSide(long side) {
        this.side = side;
    }

    public String getIsStored() {
        return isStored;
    }

    public void setIsStored(String isStored) {
        this.isStored = isStored;
    }

    public long getRemove() {
        return remove;
    }

    public void setRemove(long remove) {
        this.remove = remove;
    }

    /**
     * Errors are only logged, and the result is true whether or not the row was written.
     */
    public boolean saveToDatabase() {

        SQLiteDatabase db = flashcardsHelper.getDatabase();

        String[] column = new String[]{"_id"};
        Cursor cursor = null;

        try {

            // query the database for a record with the current Media's ID
            cursor = db.query("media",
                    column,
                    "_id=" + id,
                    null,
                    null,
                    null,
                    null);

            // A row with this id exists, so it is overwritten in place; otherwise a new row is
            // added.
            if (cursor.moveToNext()) {
                update(db);
            } else {
                insert(db);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }

        return true;
    }

    /**
     * _id is not put here, so update never changes the key; insert adds it separately when id is
     * positive.
     */
    public void putValues(ContentValues values)
    {
        values.put("deck_id", deck_id);
        values.put("card_id", card_id);
        values.put("is_stored", isStored);
        values.put("side", side);
        values.put("type", type);
        values.put("uid", uid);
        values.put("url", url);
        values.put("remove", remove);
    }

    public void insert(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        // A positive id keeps its key in the new row; with id 0 or less SQLite assigns the next
        // row id.
        if ( id > 0) {
            values.put("_id", id);
        }

        putValues(values);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so after a failed insert
        // id is -1 and the debug log reports "Not inserted".
        id = db.insert("media",
                null,
                values);

        if (Installation.IS_DEBUG)
        {
            if (id > 0) Log.d(LOG_TAG, "Inserted media " + url);
            else Log.d(LOG_TAG, "Not inserted media " + url);

        }
    }

    public void update(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        putValues(values);

        // Updates by _id, so the object must have been loaded or inserted first for id to point at
        // a row.
        db.update("media",
                values,
                "_id=" + id,
                null);


    }


    /**
     * Builds and returns a JSONObject containing the attributes/values<br>
     * from this instance's native attributes mapped to the API
     * @return JSONObject
     */
    public JSONObject toJSON()
    {
        boolean isImageLocal = false;
        
        JSONObject imageJSON = new JSONObject();
        try {
            imageJSON.put("type", type);
            imageJSON.put("imageURL", url);
            imageJSON.put("uid", uid);
            imageJSON.put("imageSide", side);
            // An empty isStored string gives false, any other text gives true.
            if (isStored.length() > 0)
            {
            	isImageLocal = true;
            }
            imageJSON.put("imageIsStoredLocally", isImageLocal);
            		
        } catch (JSONException e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        }

        return imageJSON;
    }

    /**
     * Builds the file path for this media within the card's deck folder. Example: deck 7, shared
     * id "abc", uid 2 and image type give "<media dir>/7/Image_abc_2.jpg"; with uid 0 the "_2"
     * part is left out.
     */
    public String getMediaPath(Card card )
    {
        String extension = "";

        StringBuilder builder = new StringBuilder();

        File file = FlashcardsHelper.getAppContext().getDir("media", Context.MODE_PRIVATE);
        File currentDir = new File(file, "/"+card.getDeck_id()+"/");
        // Creating the deck folder here means a caller can open the returned path for writing
        // without making directories itself.
        if (!currentDir.exists())
        {
            boolean status = currentDir.mkdirs();
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, "currentDir.mkdirs() : " +status);
        }

        if (type == MEDIA_TYPE_IMAGE)
        {
            builder.append("/Image_");
            extension = ".jpg";
        }
        if (type == MEDIA_TYPE_SOUND)
        {
            builder.append("/Sound_");
            extension = ".m4a";
        }

        builder.append(card.getShared_id());

        if (uid > 0)
        {
        	builder.append("_");
        	builder.append(uid);
        }

        builder.append(extension);
        
        // The directory is prepended last because the name parts above are appended first.
        builder.insert( 0, currentDir.getAbsolutePath() );
        
        return builder.toString();
    }

    /**
     * Method to create a scaled image
     *
     * @param imagePath  Path to the original image
     * @param deleteOriginal Flag to indicate if the original should be deleted
     * @param Position Pass in number to make unique for each card.
     * @return The path to the scaled image
     */
    public static String scalePicture(String imagePath, boolean deleteOriginal, long Position, Context context, Card card)
    {
        // Starts as the input path so a failure before the target name is known returns the
        // original image.
        String scaledImageName = imagePath;
        try
        {

            BitmapFactory.Options options = getScaledBitmapOptions(imagePath);

            File file = context.getDir("media", Context.MODE_PRIVATE);
            File imagesDir = new File(file, String.valueOf(card.getDeck_id()));
            if (!imagesDir.exists())
            {
                boolean status = imagesDir.mkdirs();
                if (Installation.IS_DEBUG) Log.d(LOG_TAG, "imagesDir.mkdirs() : " +status);
            }
            // The card chooses the file name for this position; the image is stored in the deck
            // folder under that name.
            scaledImageName = card.getNameForImage(Position);

            File scaledImageFile = new File(imagesDir, scaledImageName);
            scaledImageName = scaledImageFile.getAbsolutePath();

            // The source already is the target file, so nothing is decoded or rewritten, and
            // deleteOriginal is ignored.
            if (scaledImageName.equals(imagePath))
            {
                return scaledImageName;
            }

            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, options);

            // If the file cannot be decoded, originalBitmap is null, rotateImage catches the
            // resulting error and hands back null, and compress below throws a
            // NullPointerException that the last catch turns into a return of imagePath.
            Bitmap scaledBitmap = rotateImage(imagePath, originalBitmap);

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            // Quality 100 gives the least JPEG loss; the size reduction comes only from the sample
            // size in options.
            boolean status = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOut);

            if (Installation.IS_DEBUG) Log.d(LOG_TAG, "scaledBitmap.compress() : " + status);

            FileOutputStream out = new FileOutputStream(scaledImageFile);
            out.write(bytesOut.toByteArray());
            out.close();

            // The original is removed only after the scaled file has been written, so a failure
            // while writing leaves it in place.
            if (deleteOriginal) {
                File originalFile = new File(imagePath);
                boolean deleted = originalFile.delete();
                if (Installation.IS_DEBUG) Log.d(LOG_TAG, "deleted : " + deleted);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
            // Nothing was written, so the original stays the picture.
            scaledImageName = imagePath;
        }
        return scaledImageName;
    }

    /**
     * Returns the bitmap rotated according to its orientation EXIF metadata
     *
     * @param photoPath   Absolute path to the photo that we want to rotate
     * @param photoBitmap The bitmap of the photo that we want to rotate
     * @return Returns a bitmap rotated using the photo orientation EXIF metadata
     */
    public static Bitmap rotateImage(String photoPath, Bitmap photoBitmap) {
        // Reads the EXIF orientation from the file on disk, so photoPath must be the file
        // photoBitmap was decoded from.
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            // Only the three plain rotations turn the image; a missing tag defaults to normal, and
            // mirrored or other values take the default branch with an identity matrix.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.postRotate(90);
                    photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.postRotate(180);
                    photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.postRotate(270);
                    photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
                }
                break;
                default:
                    photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
                    break;

            }
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, "rotateImage() : success");
        } catch (Throwable e) {
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, "rotateImage() : fail");
        }
        return photoBitmap;
    }

    /**
     * Method to get a Options object that includes a scaled value
     *
     * @param imagePath The path to the image that is to be scaled
     * @return The Options object
     */
    public static BitmapFactory.Options getScaledBitmapOptions(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode reads only the width and height into options
        // and builds no bitmap.
        BitmapFactory.decodeFile(imagePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        float scaleFactor = 1.0f;

        if (imageHeight > IMAGE_HEIGHT || imageWidth > IMAGE_WIDTH) {
            float hScaleFactor = 1.0f;
            float wScaleFactor = 1.0f;
            if (imageHeight > IMAGE_HEIGHT) {
                hScaleFactor = imageHeight / IMAGE_HEIGHT;
            }
            if (imageWidth > IMAGE_WIDTH) {
                wScaleFactor = imageWidth / IMAGE_WIDTH;
            }
            // The larger ratio wins so both sides fit the box. Example: 1500 by 900 gives a width
            // ratio of about 1.23 and a height ratio of about 1.11, so 1.23 is used.
            scaleFactor = Math.max(wScaleFactor, hScaleFactor);
        }
        // The factor is rounded up: 2.0 gives 2, 1.2 gives 2, and an image inside the box (factor
        // 1.0) keeps its size. BitmapFactory applies only powers of two, so 3 decodes like 2.
        options.inSampleSize = (int) Math.ceil(scaleFactor);
        // Cleared so the caller's decodeFile with these options returns a real bitmap instead of
        // only bounds.
        options.inJustDecodeBounds = false;
        return options;
    }


}

package com.lorvavo.flashcards;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.sharing.SharingManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardEditActivity extends Activity
{
	/**
	 * Tag used for every error and debug log line below.
	 */
	private static final String LOG_TAG = CardEditActivity.class.getName();

	/**
	 * Size of the buffered wrappers and of each read chunk in copyStream.
	 */
	public static final int BUFFER_SIZE = 1024;

	/**
	 * Stays null for a new card until saveCard creates one; initByCard loads it when an id is
	 * passed.
	 */
	Card card;

	/**
	 * Taken from the "parent_id" extra, then replaced by the loaded card's deck when an existing
	 * card is edited.
	 */
	long deck_id;
	long card_id;
	App app;

	private EditText etFront, etBack;
	RadioButton rbImage1, rbImage2;
	RadioButton rbAuto;
	RadioButton rbSide1, rbSide2;
	ImageButton imageButtonAddPicture;

	FlashcardsHelper flashcardsHelper;

	SQLiteDatabase database;

	Bundle bundle;
	Context context;

	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera shot.
	 */
	private final int ACTIVITY_CHOOSE_GALLERY = 1; // запрос выбора фото галереи
	private final int ACTIVITY_CHOOSE_CAMERA = 2; // запрос выбора фото с камеры
	private File imagesDir; // директория куда будут загружаться фото с галереи или камеры
	/**
	 * Target file for the camera, or the copy of a gallery pick; rebuilt from photoName when
	 * preferences are restored.
	 */
	File filePhoto; // для хранения фото
	String photoName;
	/**
	 * Side read from the side buttons by checkImageSide: -1 for Auto, 0 for the first side, 1 for
	 * the second.
	 */
	private int imageSide;

	/**
	 * An empty stored path marks a slot the user cleared, so saveImage deletes that slot instead
	 * of saving it.
	 */
	Media firstImage = null;
	Media secondImage = null;
	/**
	 * Deck defaults; they only choose the label of the Auto button for the selected slot.
	 */
	int firstImageDefaultSide = 0;
	int secondImageDefaultSide = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.flashcards_card_edit);
		initActionBar();
		this.bundle = getIntent().getExtras();
		context = this;

		init();
		// Runs after init so that pending state from preferences replaces the images just loaded
		// from the database.
		getSharedPreferences();
	}

	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			setActionBarVisible();
		}
	}

	/**
	 * Forces ViewConfiguration's private permanent-menu-key flag to false through reflection, so
	 * the overflow menu appears in the action bar even on devices with a menu key; any failure is
	 * only logged.
	 */
	private void setActionBarVisible() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String errorMgs = e.getMessage();
			if (errorMgs != null)
				Log.e(LOG_TAG, errorMgs);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys are not the ones init reads, since init takes the ids from the intent extras.
		outState.putLong("deck_id", deck_id);
		outState.putLong("card_id", card_id);
	}

	private void init()
	{
		if (bundle != null)
		{
			// A missing extra leaves 0, which means a new card and skips initByCard.
			deck_id = bundle.getLong("parent_id", 0L);
			card_id = bundle.getLong("card_id", 0L);
		}
		app = (App)getApplication();
		flashcardsHelper = app.getFlashcardsHelper();
		database = flashcardsHelper.getDatabase();

		etFront = findViewById(R.id.et_front);
		etBack = findViewById(R.id.et_back);
		rbImage1 = findViewById(R.id.rbImage1);
		rbImage2 = findViewById(R.id.rbImage2);
		rbAuto = findViewById(R.id.rbAuto);
		rbSide1 = findViewById(R.id.rbSide1);
		rbSide2 = findViewById(R.id.rbSide2);

		// Если указан идентификатор карточки, то инициализировать UI с карточкой
		if (card_id > 0)
			initByCard();

		imageButtonAddPicture = findViewById(R.id.imageButtonAddPicture);

		imageButtonAddPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// диалоговое окно
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setTitle("Choose action for flashcards image");
				adb.setItems(R.array.AddPictureMethods, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								openCamera(); break;
							case 1:
								openGallery(); break;
							default:
								// Any entry past camera and gallery clears the selected slot by
								// blanking its stored path; the Media object is kept so that
								// saveImage can still delete the old row and file.
								imageButtonAddPicture.setImageDrawable(getResources().getDrawable(R.drawable.fc_add_picture));
								if (rbImage1.isChecked() && firstImage != null)
									firstImage.setIsStored("");
								if (rbImage2.isChecked() && secondImage != null)
									secondImage.setIsStored("");
								break;
						}
					}
				});
				adb.show();
			}
		});

		rbImage1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Auto label shows the deck default for the slot just selected; the preview is
				// then redrawn for that slot.
				if (firstImageDefaultSide == Card.IMAGE_SIDE_FRONT)
					rbAuto.setText(R.string.Auto_1st_side);
				else
					rbAuto.setText(R.string.Auto_2nd_side);
				refreshImage(firstImage);
			}
		});
		rbImage2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (secondImageDefaultSide == Card.IMAGE_SIDE_FRONT)
					rbAuto.setText(R.string.Auto_1st_side);
				else
					rbAuto.setText(R.string.Auto_2nd_side);
				refreshImage(secondImage);
			}
		});
		rbAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Auto is stored as side -1; the side buttons store 0 and 1.
				setCurrentImageSide(-1);
			}
		});
		rbSide1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentImageSide(0);
			}
		});
		rbSide2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentImageSide(1);
			}
		});

		initImages();
	}

	private void setCurrentImageSide(int side)
	{
		// Only one slot is edited, the one chosen by the image radio buttons, and nothing changes
		// while that slot has no Media.
		boolean isSecond = rbImage2.isChecked();
		if (isSecond == false)
		{
			if (firstImage != null)
				firstImage.setSide(side);
		}
		else if (secondImage != null)
			secondImage.setSide(side);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	void refreshImage(Media media)
	{
		// Auto is checked first and stays checked unless the stored side equals the front or back
		// constant below.
		rbAuto.setChecked(true);
		if (media == null)
		{
			imageButtonAddPicture.setImageDrawable(getResources().getDrawable(R.drawable.fc_add_picture));
			rbAuto.setChecked(true);
			return;
		}

		String file = media.getIsStored();
		if (file.length() > 7)
		{
			String path = file.substring(7);
			// Options come from Media so the preview is decoded at reduced size, and rotateImage
			// then corrects its orientation.
			BitmapFactory.Options options = Media.getScaledBitmapOptions(path);
			Bitmap bitmap = decodeImage(path, options);
			bitmap = Media.rotateImage(path, bitmap);
			imageButtonAddPicture.setImageBitmap(bitmap);
		}
		else {
			imageButtonAddPicture.setImageDrawable(getResources().getDrawable(R.drawable.fc_add_picture));
		}
		if (media.getSide() == Card.IMAGE_SIDE_FRONT)
			rbSide1.setChecked(true);
		if (media.getSide() == Card.IMAGE_SIDE_BACK)
			rbSide2.setChecked(true);
	}

	void initImages()
	{
		long id;
		Cursor cursor = null;
		try
		{
			String query = "type=0";
			String[] fields = {"_id", "uid"};
			// Reads this card's image rows (type 0); uid tells the slot, and rows with any uid
			// other than 0 or 1 are ignored.
			cursor = database.query("media", fields, "card_id=" + card_id + " and " + query, null, null, null, null);

			while (cursor.moveToNext())
			{
				id = cursor.getLong(0);
				long uid = cursor.getLong(1);
				if (uid == 0)
					firstImage = new Media(flashcardsHelper, id);
				if (uid == 1)
					secondImage = new Media(flashcardsHelper, id);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String errorMgs = e.getMessage();
			if (errorMgs != null)
				Log.e(LOG_TAG, errorMgs);
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		// The Auto label follows the first slot's default, matching rbImage1 as the starting
		// selection.
		Deck deck = flashcardsHelper.getCurrentDeck(deck_id);
		firstImageDefaultSide = (int)deck.getImageSide();
		secondImageDefaultSide = (int)deck.getSecondImageSide();
		if (firstImageDefaultSide == Card.IMAGE_SIDE_FRONT)
			rbAuto.setText(R.string.Auto_1st_side);
		else
			rbAuto.setText(R.string.Auto_2nd_side);

		if (firstImage != null)
		{
			if (firstImage.getSide() == Card.IMAGE_SIDE_FRONT)
				rbSide1.setChecked(true);
			if (firstImage.getSide() == Card.IMAGE_SIDE_BACK)
				rbSide2.setChecked(true);
			Bitmap bitmap;
			try
			{
				// The first image is decoded at full size with no options; running out of memory
				// only logs and leaves the placeholder.
				bitmap = decodeImage(firstImage.getIsStored().substring(7), null);
				imageButtonAddPicture.setImageBitmap(bitmap);
			}
			catch(OutOfMemoryError error)
			{
				error.printStackTrace();
				String errorMgs = error.getMessage();
				if (errorMgs != null)
					Log.d(LOG_TAG, errorMgs);
			}
		}
	}

	private Bitmap decodeImage(String path, BitmapFactory.Options options)
	{
		Bitmap bitmap;
		// Paths under "/android_asset/" are read from the APK assets after the 15-character prefix
		// is cut, so "/android_asset/img/a.jpg" opens asset "img/a.jpg"; an asset read failure
		// returns null.
		if (path.startsWith("/android_asset/"))
		{
			String filename = path.substring(15);
			AssetManager assets = getAssets();
			try
			{
				InputStream fileStream = assets.open(filename);
				bitmap = BitmapFactory.decodeStream(fileStream, null, options);
				fileStream.close();
			}
			catch(IOException e)
			{
				bitmap = null;
				e.printStackTrace();
				String errorMgs = e.getMessage();
				if (errorMgs != null)
					Log.e(LOG_TAG, errorMgs);
			}
		}
		else
			bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pending text ids and image choices are saved on every pause, so a camera launch or
		// process death does not lose them.
		setSharedPreferences();
	}

	private void initByCard()
	{
		card = new Card(flashcardsHelper, card_id);
		// An existing card overrides the deck id from the extras.
		deck_id = card.getDeck_id();
		etFront.setText(card.getQuestion());
		etBack.setText(card.getAnswer());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is cleared first so that inflating again does not duplicate the save action.
		menu.clear();
		getMenuInflater().inflate(R.menu.card_edit_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Cancel edits if the user cancels.
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.action_save:
				// A failed save, such as an empty first side, keeps the screen open with its
				// dialog.
				if (saveCard())
				{
					setResult(RESULT_OK);
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	void cleanSharedPreferences()
	{
		// finish runs before onPause, so the later onPause write stores cardId 0 and no image
		// paths, leaving nothing for a later session to restore.
		card_id = 0;
		photoName = null;
		firstImage = null;
		secondImage = null;
	}

	@Override
	public void finish()
	{
		cleanSharedPreferences();
		super.finish();
	}

	private boolean isEmptyFirstSide()
	{
		boolean rc = false;
		Editable text = etFront.getText();
		if (text == null)
		{
			rc = true;
			return rc;
		}
		// Text is parsed as HTML so that markup alone does not count as content.
		Spanned spanned = Html.fromHtml(text.toString());
		if (spanned.length() == 0)
		{
			// Empty text is still allowed when either image is set to the front side; for example,
			// empty text with the second image on the front returns false.
			if (firstImage != null)
				rc = firstImage.getSide() != Card.IMAGE_SIDE_FRONT;
			else
				rc = true;

			if (rc && secondImage != null)
				rc = secondImage.getSide() != Card.IMAGE_SIDE_FRONT;

			if (rc)
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setMessage("First side can`t be empty.\nPlease add a text or image.");
				adb.setPositiveButton(R.string.ok, null);
				adb.show();
			}
		}
		return rc;
	}

	private boolean saveCard()
	{
		// The check shows its own dialog, so the caller only has to abort.
		if (isEmptyFirstSide())
			return false;
		if (card == null)
			card = new Card(flashcardsHelper);
		card.setDeck_id(deck_id);
		card.setQuestion(etFront.getText().toString());
		card.setAnswer(etBack.getText().toString());

		saveUnsharedMedia();

		Deck deck = flashcardsHelper.getCurrentDeck(deck_id);

		// A new card is saved first so that it has an id before saveImages copies card.getID()
		// into the media rows.
		if (card.getID() == 0) {
			card.saveToDatabase(getApplicationContext(), deck.isInClass(), true);
		}
		saveImages();
		// Saved again after the images so that the card row reflects media changes made by the
		// scaling and saving.
		card.saveToDatabase(getApplicationContext(), deck.isInClass(), true);
		// Dropping the cached card list and calling getCards reloads the deck so it includes this
		// edit.
		deck.setCards(null);
		deck.getCards();
		flashcardsHelper.setDeckContentUpdated(deck_id);

		return true;
	}

	private void saveUnsharedMedia()
	{
		// For a card that is not shared, images kept on the device are embedded as JSON
		// {"images":[...]}; asset images and cleared slots are left out.
		if (!card.isShared())
		{
			JSONArray array = null;
			if (firstImage != null && firstImage.getIsStored().length() > 0 && !firstImage.getIsStored().contains("/android_asset/"))
			{
				array = new JSONArray();
				Media media = firstImage;
				array.put(media.toJSON());
			}
			if (secondImage != null && secondImage.getIsStored().length() > 0 && !secondImage.getIsStored().contains("/android_asset/"))
			{
				if (array == null)
					array = new JSONArray();
				Media media = secondImage;
				array.put(media.toJSON());
			}
			// With no image to embed, the card's existing media string stays unchanged.
			if (array != null && array.length() > 0) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("images", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				card.setMedia(jsonObject.toString());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ACTIVITY_CHOOSE_GALLERY:
				if (resultCode == RESULT_OK)
					convertContentToImage(data);
				break;

			case ACTIVITY_CHOOSE_CAMERA:
				// если фото с камеры
				if (resultCode == RESULT_OK)
				{
					// filePhoto is null when no pending photo name was set or restored, so there
					// is no file to load.
					if (filePhoto == null) {
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle("Wrong compatibility");
						adb.setMessage("Please, try to use another camera  app.");
						adb.setPositiveButton(R.string.ok, null);
						adb.show();
					}
					else
						loadPhoto(filePhoto.getAbsolutePath()); // загружаем фото
				}
				break;
		}
	}

	public void convertContentToImage(Intent data)
	{
		try {
			Uri selectedImage = data.getData(); // Получаем адрес Uri из результата возврата

			ContentResolver cr = getContentResolver();
			InputStream selectedStream = cr.openInputStream(selectedImage); // Открываем поток данных из адреса

			// The gallery item is copied into DCIM under a millisecond timestamp name, so the card
			// keeps its own file even if the source goes away.
			photoName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			filePhoto = new File(imagesDir, photoName);
			FileOutputStream fileOutputStream = new FileOutputStream(filePhoto);

			// Копируем картинку в созданный файл
			copyStream(selectedStream, fileOutputStream);

			loadPhoto(filePhoto.getAbsolutePath()); // загружаем фото
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			String errorMgs = e.getMessage();
			if (errorMgs != null)
				Log.d(LOG_TAG, errorMgs);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			String errorMgs = e.getMessage();
			if (errorMgs != null)
				Log.d(LOG_TAG, errorMgs);
		}
	}

	public void copyStream(InputStream input, OutputStream output) throws IOException
	{

		byte[] buffer = new byte[BUFFER_SIZE];

		// Reads and writes in BUFFER_SIZE chunks; a 2500-byte image takes reads of 1024, 1024 and
		// 452 bytes before -1 ends the loop.
		BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
		BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
		try
		{

			int count = 0;
			while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1)
			{
				out.write(buffer, 0, count);
			}
			// Flushing here lets a write failure reach the caller, while the close failures below
			// are only logged.
			out.flush();
		}

		finally
		{
			// Both streams are always closed, output first, whether or not the copy failed.
			try
			{
				out.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				String errorMgs = e.getMessage();
				if (errorMgs != null)
					Log.d(LOG_TAG, errorMgs);
			}
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				String errorMgs = e.getMessage();
				if (errorMgs != null)
					Log.d(LOG_TAG, errorMgs);
			}
		}
	}

	private void loadPhoto(String path)
	{
		// The side is read from the buttons before the image is built, so a new picture takes the
		// side currently shown.
		checkImageSide();

		// The picture goes to whichever slot is selected; at most one of the two branches runs,
		// because the image buttons are radio buttons.
		if (rbImage1.isChecked())
		{
			if (firstImage == null)
				firstImage = new Media(flashcardsHelper);
			initImage(path, firstImage, imageSide, 0);
			refreshImage(firstImage);
		}
		if (rbImage2.isChecked())
		{
			if (secondImage == null)
				secondImage = new Media(flashcardsHelper);
			initImage(path, secondImage, imageSide, 1);
			refreshImage(secondImage);
		}
		imageButtonAddPicture.refreshDrawableState();
	}

	private void initImage(String path, Media media, long side, long uid)
	{
		media.setType(Media.MEDIA_TYPE_IMAGE);
		media.setSide(side);
		media.setUrl(null);
		media.setIsStored("file://" + path);
		media.setUid(uid);
	}

	private void checkImageSide()
	{
		// With neither side button checked, Auto (-1) is used.
		imageSide = -1;
		if (rbSide1.isChecked())
			imageSide = 0;
		if (rbSide2.isChecked())
			imageSide = 1;
	}

	void saveImages()
	{
		// The card's existing media, looked up by uid, let saveImage find the old row of each
		// slot.
		SparseArray<Media> mediaList = card.getMedias();
		saveImage(mediaList, 0, firstImage);
		saveImage(mediaList, 1, secondImage);
	}

	private void saveImage(SparseArray<Media> mediaList, int index, Media media)
	{
		// A missing or cleared slot removes the old row and its file.
		if (media == null || media.getIsStored().length() == 0)
		{
			deleteMedia(mediaList, index);
			return;
		}
		// Asset images are built in and are never rescaled or saved as rows.
		if (media.getIsStored().contains("/android_asset/"))
			return;

		// A Media that has no card yet is a fresh pick, so the old image in that slot is removed
		// before the new one is stored.
		if (media.getCard_id() == 0)
			deleteMedia(mediaList, index);
		media.setCard_id(card.getID());
		media.setDeck_id(card.getDeck_id());
		// Replaces the stored path with the scaled copy made by Media.scalePicture before the row
		// is written.
		getFileNameForSave(media);
		media.saveToDatabase();

		// Saved images are queued per deck in SharingManager for upload, each added only once.
		ArrayList<Media> shareMedias = SharingManager.putMediaMap.get(media.getDeck_id());
		if (shareMedias == null) {
			shareMedias = new ArrayList<>();
			SharingManager.putMediaMap.put(media.getDeck_id(), shareMedias);
		}
		if (!shareMedias.contains(media))
			shareMedias.add(media);
		if (Installation.IS_DEBUG)
			Log.d(LOG_TAG, "saveImage() : success");
	}

	private void deleteMedia(SparseArray<Media> mediaMap, int index)
	{
		boolean deleted;
		Media media;
		try
		{
			// SparseArray.get gives null for a missing uid, which skips the file clean-up but
			// still deletes the row below.
			media = mediaMap.get(index);
		}
		catch(IndexOutOfBoundsException e)
		{
			return;
		}
		// The map holds every media of the card by uid; only an image belongs to this slot.
		if (media != null && media.getType() == Media.MEDIA_TYPE_IMAGE)
		{
			String url = media.getUrl();
			// An image with a URL has a remote copy, so its URL is queued per deck in
			// SharingManager for removal.
			if (url != null) {
				ArrayList<String> shareMedias = SharingManager.removeMediaMap.get(media.getDeck_id());
				if (shareMedias == null) {
					shareMedias = new ArrayList<>();
					SharingManager.removeMediaMap.put(media.getDeck_id(), shareMedias);
				}
				if (!shareMedias.contains(url))
					shareMedias.add(url);
			}
			if (media.getIsStored().length() > 0)
			{
				File photo = new File(media.getIsStored().substring(7));
				deleted = photo.delete();
				if (Installation.IS_DEBUG)
					Log.d(LOG_TAG, "deleteMedia() : " + String.valueOf(deleted));
			}
		}
		// Rows are deleted by card, image type and uid, so only this slot's image row goes.
		String whereClause = "card_id=" + card_id +
								" and type=0" +
								" and uid=" + index;
		database.delete("media", whereClause, null);
	}

	private void getFileNameForSave(Media media)
	{
		// The scaled file name depends on the slot uid and the card.
		String scaledFileName = Media.scalePicture(media.getIsStored().substring(7), false, media.getUid(), getApplicationContext(), card);
		media.setIsStored("file://" + scaledFileName);
	}

	void openGallery()
	{
		// разрешаем ему выбирать тип контента, без ущерба для того, чтобы указать ему, откуда берется картинка
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// запускаем Activity, которое нам вернет выбранный графический файл
		startActivityForResult(Intent.createChooser(intent, "Choose a photo"), ACTIVITY_CHOOSE_GALLERY);
	}

	void openCamera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Camera output goes to a timestamped DCIM file, and the name is saved before launch so it
		// can be found again if the activity is recreated.
		photoName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		filePhoto = new File(imagesDir, photoName);
		setSharedPreferences();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(filePhoto));
		startActivityForResult(intent, ACTIVITY_CHOOSE_CAMERA);
	}

	protected void getSharedPreferences()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		long cardId = preferences.getLong("cardId", -1);
		// Pending state is restored only when it was written for this same card id; the default -1
		// never matches, so an empty store restores nothing.
		if (cardId != card_id)
			return;
		photoName = preferences.getString("photoName", null);
		if (photoName != null)
		{
			// imagesDir is set here because onResume, which normally sets it, has not run yet
			// during onCreate.
			imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			filePhoto = new File(imagesDir, photoName);
		}

		String firstImagePath = preferences.getString("firstImageFile", null);
		if (firstImagePath != null && firstImagePath.length() > 7)
		{
			long firstImageSide = preferences.getLong("firstImageSide", -1);
			if (firstImage == null)
				firstImage = new Media(flashcardsHelper);
			initImage(firstImagePath.substring(7), firstImage, firstImageSide, 0);
			if (rbImage1.isChecked())
				refreshImage(firstImage);
		}
		String secondImagePath = preferences.getString("secondImageFile", null);
		if (secondImagePath != null && secondImagePath.length() > 7)
		{
			long secondImageSide = preferences.getLong("secondImageSide", -1);
			if (secondImage == null)
				secondImage = new Media(flashcardsHelper);
			initImage(secondImagePath.substring(7), secondImage, secondImageSide, 1);
			if (rbImage2.isChecked())
				refreshImage(secondImage);
		}
		imageButtonAddPicture.refreshDrawableState();
	}

	protected void setSharedPreferences()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// сохраняем текущее состояние
		editor.putLong("cardId", card_id);
		// A null photoName removes the key, which getSharedPreferences then reads as null.
		editor.putString("photoName", photoName);

		// Если first image не сохранен, удалить предыдущую информацию
		if (firstImage == null) {
			// An empty slot clears the path and resets the side to -1, so a later restore skips
			// that slot.
			editor.putString("firstImageFile", null);
			editor.putLong("firstImageSide", -1);
		}
		else
		{
			editor.putString("firstImageFile", firstImage.getIsStored());
			editor.putLong("firstImageSide", firstImage.getSide());
		}
		// Если second image не сохранен, удалить предыдущую информацию
		if (secondImage == null) {
			editor.putString("secondImageFile", null);
			editor.putLong("secondImageSide", -1);
		}
		else
		{
			editor.putString("secondImageFile", secondImage.getIsStored());
			editor.putLong("secondImageSide", secondImage.getSide());
		}

		// apply writes asynchronously, so the values are already visible to getPreferences in this
		// process.
		editor.apply();
	}
}

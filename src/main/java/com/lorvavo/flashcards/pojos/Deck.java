/*
 * Models one flashcard deck as a mutable object backed by the SQLite "decks" table, with its cards
 * loaded lazily from "cards" and its sharing state held in a DeckSharingInfo row whose _id equals
 * the deck id. readMembers fills the fields column by column, and saveToDatabase writes them back
 * through valuesPut, updating or inserting depending on whether a row with the id exists, then
 * saving sharing info and any cards not yet bound to a deck. Ownership checks read the root
 * folder's sharing info to decide editing, deletion, cloning and how cards are exported to JSON.
 * Study helpers build a confidence histogram and draw cards weighted by each card's probability to
 * be shown.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.sharing.Sharing;
import com.lorvavo.flashcards.sharing.SharingIntentService;
import com.lorvavo.flashcards.tools.srs.MGFConfidence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deck {
	private static final String LOG_TAG = Deck.class.getName();
	
	private FlashcardsHelper flashcardsHelper;
	
	/**
	 * Only VISIBILITY_MODE_REGULAR is named here; visibilityMode is stored and exported as a raw
	 * long.
	 */
	public static final long VISIBILITY_MODE_REGULAR = 0L;
	
	private long id;
	private long folderId = 0;
	private String title = "";
	private String description = "";
	private long imageSide = 0;
	private long secondImageSide = 1;
	/**
	 * Null means the cards have not been loaded yet; getCards fills this lazily, and setCards or
	 * removeCards replace or clear it.
	 */
	private Card[] cards = null;
	private String toolsSettings = "";
	private String keywords = "";
	private String creator = "";
	private String dateOfCreation = "", dateOfLastModification = "";
	private String frontLanguage = "", backLanguage = "";
	
	private String backFontName, faceFontName;
	private String isKaleidoscopicBackgroundShown;
	
	private long backgroundIndex, backStyleNumber, faceStyleNumber;
	
	private String backgroundsSetID = "";
	
	private String backCSS = "", faceCSS = "";
	
	private long typeDeck = 0L;
	
	/**
	 * Persisted and copied by clone, but toJson exports cards.length - 1 instead of this field.
	 */
	private long lastCardID;
	/**
	 * These modes decide which JSON key toJson puts the cards under; PROTECTION_MODE_PROPRIETARY
	 * matches no branch there, so such decks export no card array.
	 */
	public final static long PROTECTION_MODE_FREE = 0L;
	public final static long PROTECTION_MODE_PROTECTED = 1L;
	public final static long PROTECTION_MODE_FORBID_COPY = 2L;
	public final static long PROTECTION_MODE_PROPRIETARY = 3L;
	
	private long protectionMode;
	
	private long visibilityMode = 0L;
	
	/**
	 * Stays null until a matching deck_sharing_info row is found or a sharing setter goes through
	 * getSharingInfo; the sharing getters below return 0 while it is null.
	 */
	private DeckSharingInfo sharingInfo = null;

	/**
	 * Cached count written to the card_count column; it can lag behind the real number of cards
	 * until getCards or setCards refreshes it.
	 */
	private long cardsCount;

	private long importedDeckID;
	private long quizletsID;
	private int orderType = 0;
	private int filterType = 0;
	
	private int logoId;

	private int deckFrontSide = 1;

	private ListenSettings listenSettings = null;
	
	/**
	 * calcSRSChart only ever keeps the smaller of this and each card's interval, so starting from
	 * the minimum constant it cannot rise above that constant.
	 */
	private double srsScheduleInterval = MGFConfidence.kSRSConfidenceMinimumInterval;
	/**
	 * Reset to 0 by saveToDatabase and set to the current time at the end of calcSRSChart; isFresh
	 * measures elapsed time from it.
	 */
	private double srsLastModifiedTime = 0;
	
	/**
	 * Six buckets, indexed by a card's discrete confidence plus one; before calcSRSChart runs, all
	 * of the weight sits in the first bucket.
	 */
	private float[] confidences = { 1f, 0f, 0f, 0f, 0f, 0f };

	/*
	 * Creates a deck that only carries a sharing key; the id is left unset.
	 */
	public Deck(long key, long folderId, FlashcardsHelper helper) {
		this.flashcardsHelper = helper;
		this.folderId = folderId;
		logoId = R.drawable.fs_deck;
		this.sharingInfo = new DeckSharingInfo(flashcardsHelper);
		this.sharingInfo.setKey(key);
	}
	
	/**
	 * Leaves id at 0, so a later saveToDatabase inserts a new row and takes the id the database
	 * assigns.
	 */
	public Deck(FlashcardsHelper helper) {
		logoId = R.drawable.fs_deck;
		this.flashcardsHelper = helper;
	}

	public Deck(long _id, String deckTitle, FlashcardsHelper helper) {
		logoId = R.drawable.fs_deck;
		this.id = _id;
		this.title = deckTitle;
		this.flashcardsHelper = helper;
	}

	/**
	 * Loads every column and the sharing info for deckID at once; if no row exists the fields keep
	 * their defaults and id stays 0.
	 */
	public Deck(FlashcardsHelper helper, long deckID) {
		logoId = R.drawable.fs_deck;
		this.flashcardsHelper = helper;
		readMembers(deckID);
	}

	/**
	 * Resolves a sharing key to a deck: deck_sharing_info rows use the deck id as _id, so that id
	 * is handed to helper.getCurrentDeck. Returns null when no row matches or the query throws.
	 */
	public static Deck getDeckByKey(long key, FlashcardsHelper helper) {
		Deck deck = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = helper.getDatabase();
			c = db.query("deck_sharing_info", new String[] {"_id"}, 
					"key = ?", new String[]{String.valueOf(key)}, null, null, null);
			if (c.moveToFirst()) {
				deck = helper.getCurrentDeck(c.getLong(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
		// The cursor is closed after the catch, so it is released on both the success and the
		// failure path.
		if (c != null) c.close();
		return deck;
	}

	/**
	 * Falls back to a new unsaved deck that carries only the key and folder, so the caller always
	 * gets a non-null deck.
	 */
	public static Deck getDeckByGroupKeyOrNew(long key, long folderId, FlashcardsHelper helper) {
		Deck deck = getDeckByKey(key, helper);
		return deck == null ? new Deck(key, folderId, helper) : deck;
	}

	private void readMembers(long deckID) {
		
		// The order of these columns is the order the cursor is read in below through the shared
		// index counter; adding or moving a column here needs the same change below and in
		// valuesPut.
		String[] deckColumns = new String[] { 
				"_id", 
				"lastCardID", 
				"imageSide",
				"secondImageSide",
				"title",
				"description",
				"dateOfCreation",
				"dateOfLastModification",
				"deckFrontSide",
				"creator",
				"folder_id",
				"lang_back",
				"lang_front",
				"card_count",
				"toolsSettings",
				"keywords",
				"flashcardexchange_id",
				"typeDeck",
				"quizletsID",
				"protectionMode",
				"orderType", 
				"filterType",
				"backFontName", 
				"faceFontName",
				"isKaleidoscopicBackgroundShown",
				"backCSS", "faceCSS",
				"backgroundIndex", "backgroundsSetID",
				"backStyleNumber", "faceStyleNumber", 
				"visibilityMode"
		};
		// The id is concatenated into the where clause; as a long it can only contribute digits
		// and a sign.
		String whereStr = "_id=" + deckID;
		SQLiteDatabase db = flashcardsHelper.getDatabase();
		Cursor c = null;
		
		try {
			c = db.query("decks", deckColumns, whereStr, null, null, null, null);
			if (c.moveToFirst()) {
				int index = 0;
				this.id = c.getInt(index++);
				lastCardID = c.getInt(index++);
				imageSide = c.getInt(index++);
				secondImageSide = c.getInt(index++);
				title = c.getString(index++);
				description = c.getString(index++);
				dateOfCreation = c.getString(index++);
				dateOfLastModification = c.getString(index++);
				deckFrontSide = c.getInt(index++);
				creator = c.getString(index++);
				folderId = c.getLong(index++);
				backLanguage = c.getString(index++);
				frontLanguage = c.getString(index++);
				cardsCount = c.getLong(index++);
				// Null language columns become empty strings so getFrontLocale, getBackLocale and
				// toJson can call split and replace on them.
				backLanguage = backLanguage == null ? "" : backLanguage;
				frontLanguage = frontLanguage == null ? "" : frontLanguage;
				toolsSettings = c.getString(index++);
				keywords = c.getString(index++);
				importedDeckID = c.getLong(index++);
				
				typeDeck = c.getLong(index++);
				quizletsID = c.getLong(index++);
				protectionMode = c.getLong(index++);
				orderType = c.getInt(index++);
				filterType = c.getInt(index++);
				 
				backFontName = c.getString(index++);
				faceFontName = c.getString(index++);
				
				isKaleidoscopicBackgroundShown = c.getString(index++);
				
				backCSS = c.getString(index++);
				faceCSS = c.getString(index++);
				
				backgroundIndex = c.getLong(index++);
				backgroundsSetID = c.getString(index++);
				backStyleNumber = c.getLong(index++);
				faceStyleNumber = c.getLong(index++);
				
				visibilityMode = c.getLong(index++);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
		if (c != null) c.close();
		// Runs even when no deck row was found, and only creates sharingInfo when a sharing row
		// exists, leaving it null otherwise.
		sharingInfoById(db, deckID);
	}

	private void sharingInfoById(SQLiteDatabase mDB, long deckID) {
		Cursor c = null;
		try {
			c = mDB.query("deck_sharing_info", new String[]{"_id"}, "_id=" + deckID, null, null, null, null);
			// A single matching row is enough; DeckSharingInfo then reads its own data for deckID.
			if (c.moveToNext()) {
				sharingInfo = new DeckSharingInfo(flashcardsHelper, deckID);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
		if (c != null) c.close();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Deck)) return false;

		Deck deck = (Deck) o;

		return id == deck.id;
	}

	/**
	 * Loads the cards if needed; a quiz needs at least two cards.
	 */
	public boolean canPlayQuiz() {
		return getCards().length > 1;
	}
	
	/**
	 * Always returns an array, empty when the deck has no cards or the query throws; cards are
	 * ordered by shared_id, so getRandomCard and toJson see that order.
	 */
	private Card[] loadCardsFromDatabase(SQLiteDatabase db, long deckId) {
		Card[] loadedCards = new Card[0];
		ArrayList<Card> tmpCardList = new ArrayList<Card>();
		Cursor c = null;
		String[] cardIds = new String[] { "_id" };
		String whereStr = "deck_id=" + deckId;
		try {
			c = db.query("cards", cardIds, whereStr, null, null, null, "shared_id");
			while (c.moveToNext()) {
				// Each Card is built from its id and reads its own row, so loading costs one query
				// per card.
				tmpCardList.add(new Card(flashcardsHelper, c.getInt(0)));
			}
			if (tmpCardList.size() > 0) {
				loadedCards = new Card[tmpCardList.size()];
				tmpCardList.toArray(loadedCards);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
		if (c != null) c.close();
		return loadedCards;
	}
	
	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}
	
	public int getLogoId() {
		return logoId;
	}
	
	public void setCardsCount(long cardsCount) {
		this.cardsCount = cardsCount;
	}
	
	public void setLastCardID(long lastCardID) {
		this.lastCardID = lastCardID;
	}
	
	public long getImageSide() {
		return imageSide;
	}
	
	public void setImageSide(long imageSide) {
		this.imageSide = imageSide;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Loads on first use and caches the array; updateCardsCount may then write the deck row back
	 * if the stored count was too low.
	 */
	public Card[] getCards() {
		if (cards == null) {
			cards = loadCardsFromDatabase(flashcardsHelper.getDatabase(), id);
			// loadCardsFromDatabase never returns null, so this branch always runs after a load.
			if (cards != null) {
				updateCardsCount();
			}
		}
		return cards;
	}

	/**
	 * Searches only the cached array; when cards are not loaded or the id is not among them, a
	 * fresh Card is read from the database, so repeated calls may return different objects for one
	 * card.
	 */
	public Card getCardById(long _id) {
		if(cards!= null){
			for (Card c: cards) {
				if(c.getID() == _id){
					return c;
				}
			}
		}
		return new Card(flashcardsHelper, _id);
	}
	
	/**
	 * Builds the share of cards in each confidence bucket: each card adds one to bucket
	 * discreteConfidence()+1, then every bucket is divided by the card count. For example, 4 cards
	 * with discrete confidences -1, 0, 0 and 3 give {0.25, 0.5, 0, 0, 0.25, 0}.
	 */
	public float[] calcSRSChart() {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, String.format("calcSRSChart(%s)", id));
        }
        // The histogram starts from zero here, replacing the initial {1, 0, ...} weights.
        confidences = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
		double time, interval;
        Card[] cards = getCards();
        for (Card lCard : cards) {
            MGFConfidence confidence = lCard.getConfidence();
            interval = confidence.getSrsScheduleInterval();
            time = confidence.getLastModifiedTime();
            srsScheduleInterval = srsScheduleInterval < interval ? srsScheduleInterval : interval;
            srsLastModifiedTime = srsLastModifiedTime > time ? srsLastModifiedTime : time;
            // discreteConfidence() must lie in -1..4 to fit the six buckets.
            int i = confidence.discreteConfidence()+1;
            confidences[i] = confidences[i] + 1;
        }
		for (int i = 0; i < confidences.length; i++) {
            // With no cards this is 0f / 0, so every bucket becomes NaN.
            confidences[i] /= cards.length;
		}
        // The latest card time gathered in the loop is overwritten here with the current time.
        srsLastModifiedTime = MGFConfidence.timeIntervalSince1970();
		return confidences;
	}
	
	/**
	 * Fresh means the time since srsLastModifiedTime is at most cardsCount / 20 + 30 units; the
	 * division is on longs, so 100 cards give 100 / 20 + 30 = 35 and 39 cards give 1 + 30 = 31.
	 */
	public boolean isFresh() {
		long nowTime = Calendar.getInstance().getTimeInMillis()/1000;
		
		double freshDeckSectionFillingMaxLength = getCardsCount()/20 + 30;
		
		// After saveToDatabase sets srsLastModifiedTime to 0, this difference is the whole epoch
		// time, so the deck stays not fresh until calcSRSChart runs.
		double hmsDiffInMin = nowTime - srsLastModifiedTime;
		
		if (hmsDiffInMin > freshDeckSectionFillingMaxLength)
			return false;
		return true;
	}
	
	/**
	 * Only raises the stored count, and writes the row only then; a lower real count leaves
	 * card_count unchanged.
	 */
	private void updateCardsCount() {
		if (cardsCount < cards.length) {
			cardsCount = cards.length;		
			update(flashcardsHelper.getDatabase());			
		}
	}

	public void setBackFontName(String backFontName) {
		this.backFontName = backFontName;
	}

	public void setFaceFontName(String faceFontName) {
		this.faceFontName = faceFontName;
	}
	
	public void setIsKaleidoscopicBackgroundShown(String isKaleidoscopicBackgroundShown) {
		this.isKaleidoscopicBackgroundShown = isKaleidoscopicBackgroundShown;
	}
	
	/**
	 * Replaces the cache and keeps cardsCount in step with it, 0 for null; nothing is written to
	 * the database here.
	 */
	public void setCards(Card[] cards) {
		this.cards = cards;
		if (this.cards == null) {
			this.cardsCount = 0;
		} else {
			this.cardsCount = this.cards.length;
		}
	}
	
	/**
	 * Clears the cache first so later getCards reloads, then deletes each card of this deck
	 * through the helper and counts only the deletions that report success.
	 */
	public int removeCards() {
		cards = null;
		Cursor cardsSelected = null;
		int deletedCards = 0;
		try {
			SQLiteDatabase db = flashcardsHelper.getDatabase();
			cardsSelected = db.query("cards", new String[] {"_id"}, 
					"deck_id = " + id, null, null, null, null);
			while (cardsSelected.moveToNext()) {
				if (flashcardsHelper.deleteCard(cardsSelected.getLong(0))) deletedCards++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
		if (cardsSelected != null) cardsSelected.close();
		return deletedCards;
	}
	
	public void setDateOfCreation(String dateOfCreation) {
		this.dateOfCreation = dateOfCreation;
	}
	
	public void setDateOfLastModification(String dateOfLastModification) {
		this.dateOfLastModification = dateOfLastModification;
	}
	
	public int getDeckFrontSide() {
		return deckFrontSide;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Normalises a null keywords value to "" so toJson can split it.
	 */
	public String getKeywords() {
		if (keywords == null) keywords = "";
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getFrontLanguage() {
		return frontLanguage;
	}

	public void setFrontLanguage(String frontLanguage) {
		this.frontLanguage = frontLanguage;
	}
	
	public String getBackLanguage() {
		return backLanguage;
	}
	
	public void setBackLanguage(String backLanguage) {
		this.backLanguage = backLanguage;
	}
	
	/**
	 * Splits the stored code on "_" and drops empty pieces: "en_US" gives new Locale("en", "US"),
	 * while "" or more than three parts give null.
	 */
	public Locale getBackLocale() {
		ArrayList<String> languageList = new ArrayList<String>();
		for(String component: backLanguage.split("_")){
			if(component.length() > 0){
				languageList.add(component);
			}
		}
		return getLocaleFromLanguage(languageList);
	}
	
	/**
	 * Maps one to three parts to the Locale constructor of the same arity; any other count falls
	 * through and returns null.
	 */
	private Locale getLocaleFromLanguage(ArrayList<String> languageList) {
		Locale locale = null;
		switch (languageList.size()) {
		case 1:
			locale = new Locale(languageList.get(0));
			break;
		case 2:
			locale = new Locale(languageList.get(0), languageList.get(1));
			break;
		case 3:
			locale = new Locale(languageList.get(0), languageList.get(1), languageList.get(2));
			break;

		}
		return locale;
	}
	
	public Locale getFrontLocale() {
		ArrayList<String> languageList = new ArrayList<String>();
		for(String component: frontLanguage.split("_")){
			if(component.length() > 0){
				languageList.add(component);
			}
		}
		return getLocaleFromLanguage(languageList);
	}
	
	public long getSecondImageSide() {
		return secondImageSide;
	}
	
	public void setSecondImageSide(long secondImageSide) {
		this.secondImageSide = secondImageSide;
	}
	
	public void setTypeDeck(long typeDeck) {
		this.typeDeck = typeDeck;
	}
	
	public void setFaceStyleNumber(long faceStyleNumber) {
		this.faceStyleNumber = faceStyleNumber;
	}
	
	public void setBackStyleNumber(long backStyleNumber) {
		this.backStyleNumber = backStyleNumber;
	}
	
	public void setToolsSettings(String toolsSettings) {
		this.toolsSettings = toolsSettings;
	}
	
	public void setFaceCSS(String faceCSS) {
		this.faceCSS = faceCSS;
	}
	
	public void setBackCSS(String backCSS) {
		this.backCSS = backCSS;
	}

	public void setBackgroundsSetID(String backgroundsSetID) {
		this.backgroundsSetID = backgroundsSetID;
	}
	
	public long getProtectionMode() {
		return protectionMode;
	}
	
	public void setProtectionMode(long protectionMode) {
		this.protectionMode = protectionMode;
	}
	
	public void setBackgroundIndex(long backgroundIndex) {
		this.backgroundIndex = backgroundIndex;
	}

	public void setImportedDeckID(long importedDeckID) {
		this.importedDeckID = importedDeckID;
	}

	public void setQuizletsID(long quizletsID) {
		this.quizletsID = quizletsID;
	}
	
	public int getOrderType() {
		return this.orderType;
	}
	
	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getFilterType() {
		return this.filterType;
	}
	
	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}
	
	public void setVisibilityMode(long visibilityMode) {
		this.visibilityMode = visibilityMode;
	}
	
	/**
	 * A zero count is recounted from the cards only for decks without a group key; decks with a
	 * group key keep the stored value without loading cards.
	 */
	public long getCardsCount() {
		if (cardsCount == 0 && getGroupKey() == 0) {
			cardsCount = getCards().length;
		}
		return cardsCount;
	}

	/**
	 * Looks at the root folder of this deck: it counts as in a class when that folder is a class
	 * or is an attached folder.
	 */
	public boolean isInClass() {
		Folder rootFolder = flashcardsHelper.getRootFolder(id);
		return rootFolder.isClass() ? true : rootFolder.isAttachedFolder();
	}

	/**
	 * Creates and stores a new deck holding this deck's properties and copies of its cards,
	 * optionally linking it into the shared folder structure; the title is prefixed with the
	 * "CopyOf" string when asCopy is set.
	 */
	@NonNull
	public Deck clone(Context context, boolean asCopy, boolean saveSharingInfo) {

		Deck newDeck;
		if (asCopy) {
			newDeck = new Deck(0, context.getString(R.string.CopyOf) + " " + title, flashcardsHelper);
		} else {
			newDeck = new Deck(0, title, flashcardsHelper);
		}

		// cloneProperties may move the copy to folder 0, which later stops cloneSharingInfo from
		// running.
		cloneProperties(newDeck);

		// The copy must be saved before its cards are cloned, because the insert is what gives
		// newDeck.id the new row id the cards point to.
		newDeck.saveToDatabase(context);

		Card[] cards = getCards();
		for (Card card: cards) {
			card.clone(context, newDeck.id);
		}

		if (saveSharingInfo && newDeck.getFolderId() > 0) {
			cloneSharingInfo(newDeck);
		}

		return newDeck;
	}

	/**
	 * Only acts when the copy's root folder is shared: it adds sharing info from the folder, may
	 * move the copy into the user's group folder and give it the group key, sets the shared and
	 * content-updated state flags, then saves and tries to share the copy.
	 */
	private void cloneSharingInfo(Deck clone) {
		Folder folder = flashcardsHelper.getRootFolder(clone.getId());

		if (folder.isShared()) {
			FolderSharingInfo fsi = folder.getSharingInfo();
			flashcardsHelper.addDeckSharingInfo(fsi, clone);
			if (folder.isClass()) {
				// When the deck's owner differs from the folder's signed-in user, the copy goes
				// into that user's group settings folder and gets back the plain title without the
				// copy prefix.
				if (getOwnerId() != fsi.getAuthUserId()) {
					GroupSettings gs = GroupSettings.getByUser(flashcardsHelper, fsi.getKey(), fsi.getAuthUserId());
					if (gs != null) {
						clone.setFolderId(gs.getId());
						clone.title = title;
						clone.setGroupKey(gs.getKey());
					}
				}
				clone.setSharingState(Sharing.SHARING_STATE_SHARED | Sharing.SHARING_STATE_CONTENT_UPDATED | Sharing.SHARING_STATE_SHARED_FOR_CLASS);
			} else {
				GroupSettings gs = folder.getGroupSettings();
				if (gs != null) {
					// The copy is moved only when the group settings folder is not the root folder
					// itself; the group key and owner are set either way.
					if (gs.getId() != folder.getId()) {
						clone.setFolderId(gs.getId());
						clone.title = title;
					}
					clone.setGroupKey(gs.getKey());
					clone.setOwnerId(gs.getStid());
					clone.setSharingState(Sharing.SHARING_STATE_SHARED | Sharing.SHARING_STATE_CONTENT_UPDATED | Sharing.SHARING_STATE_SHARED_FOR_CLASS);
				}
			}
			// Runs after both branches, so the final owner is always the folder's signed-in user.
			clone.setOwnerId(fsi.getAuthUserId());
			clone.saveToDatabase(FlashcardsHelper.getAppContext());
			flashcardsHelper.tryShareDeck(clone);
		}
	}

	/**
	 * Copies the stored settings except the id, title, sharing info and style fields; when
	 * protectionMode is PROTECTION_MODE_PROTECTED, sharingInfo must not be null because its owner
	 * is read directly.
	 */
	private void cloneProperties(Deck newDeck) {
		newDeck.lastCardID = this.lastCardID;
		newDeck.imageSide = imageSide;
		newDeck.secondImageSide = secondImageSide;
		newDeck.description = this.description;
		newDeck.dateOfCreation = this.dateOfCreation;
		newDeck.dateOfLastModification = this.dateOfLastModification;
		newDeck.deckFrontSide = this.deckFrontSide;
		newDeck.creator = this.creator;
		newDeck.folderId = this.folderId;
		newDeck.frontLanguage = this.frontLanguage;
		newDeck.backLanguage = this.backLanguage;
		newDeck.cardsCount = this.cardsCount;
		newDeck.keywords = this.keywords;
		newDeck.protectionMode = this.protectionMode;

		// A protected deck copied by someone other than its owner loses its folder (0) and, below,
		// gets " (c)" appended to its title and becomes PROTECTION_MODE_PROPRIETARY.
		if (protectionMode == PROTECTION_MODE_PROTECTED && sharingInfo.getOwnerId() != flashcardsHelper.getLogInID()) {
			newDeck.setFolderId(0);
		}

		if (protectionMode == PROTECTION_MODE_PROTECTED && sharingInfo.getOwnerId() != flashcardsHelper.getLogInID()) {
			newDeck.setTitle(this.title + " (c)");
			newDeck.protectionMode = PROTECTION_MODE_PROPRIETARY;
		}
	}
	
	/**
	 * Deletes the sharing row keyed by this deck's id and drops the cached object, so isShared
	 * then returns false and the sharing getters return 0.
	 */
	void removeSharingInfo() {
		SQLiteDatabase db = flashcardsHelper.getReadableDatabase();
        db.delete("deck_sharing_info", "_id=" + id, null);
		sharingInfo = null;
	}
	
	/**
	 * Creates an empty sharing object on demand, bound to this deck's id once it has one; it is
	 * only written when saveToDatabase calls saveSharingInfo.
	 */
	public DeckSharingInfo getSharingInfo() {
		if (sharingInfo == null) {
			sharingInfo = new DeckSharingInfo(flashcardsHelper);
			if (id > 0) {
				sharingInfo.setId(id);
			}
		}
		return sharingInfo; 
	}
	
	/**
	 * Unlike getSharingInfo, this does not create sharing info; a deck counts as shared only with
	 * a positive key.
	 */
	public boolean isShared() {
		return sharingInfo != null && sharingInfo.getKey() > 0;
	}
	
	/**
	 * True when the root folder has group settings and the deck's owner is not the folder's
	 * signed-in user; sharingInfo must not be null here.
	 */
	public boolean isProtectedInStudentFolder() {
		Folder rootFolder = flashcardsHelper.getRootFolder(id);
		GroupSettings gs = rootFolder.getGroupSettings();
		return gs != null && this.sharingInfo.getOwnerId() != rootFolder.getSharingInfo().getAuthUserId();
	}
	
	/**
	 * Serialises the deck and all of its cards; a JSONException stops filling the object, and the
	 * fields put up to that point are still returned.
	 */
	public JSONObject toJson() {
		JSONObject jsonDeck = new JSONObject();
		try {
			if (cards == null) {
				cards = getCards();
			}
			jsonDeck.putOpt("ID", id);
			jsonDeck.putOpt("title", title);
			jsonDeck.putOpt("creator", creator);
			// Derived from the card array, not the lastCardID field: 5 cards export 4, and an
			// empty deck exports -1.
			jsonDeck.putOpt("lastCardID", cards.length - 1);
			jsonDeck.putOpt("description", description);
			jsonDeck.putOpt("dateOfCreation", dateOfCreation);
			jsonDeck.putOpt("dateOfLastModification", dateOfLastModification);
			// Stored settings are parsed as a JSON object, so text that is not a JSON object
			// raises JSONException and ends the export here.
			if (toolsSettings != null && toolsSettings.length() > 0)
				jsonDeck.putOpt("toolsSettings", new JSONObject(toolsSettings));
			
			jsonDeck.putOpt("imageSide", imageSide);
			jsonDeck.putOpt("secondImageSide", secondImageSide);

			jsonDeck.putOpt("typeDeck", typeDeck);
			jsonDeck.putOpt("faceStyleNumber", faceStyleNumber);
			jsonDeck.putOpt("backStyleNumber", backStyleNumber);
			// Locale codes use "-" in JSON, so "en_US" is exported as "en-US".
			jsonDeck.putOpt("learnLanguage", frontLanguage.replace("_", "-"));
			jsonDeck.putOpt("nativeLanguage", backLanguage.replace("_", "-"));
			
			jsonDeck.putOpt("importedDeckID", importedDeckID );
			jsonDeck.putOpt("quizletsID", quizletsID );
			jsonDeck.putOpt("backFontName", backFontName);
			jsonDeck.putOpt("faceFontName", faceFontName);
			// Boolean.valueOf is true only for "true", ignoring case; null or any other text
			// exports false.
			jsonDeck.putOpt("isKaleidoscopicBackgroundShown", Boolean.valueOf(isKaleidoscopicBackgroundShown));
			
			jsonDeck.putOpt("backCSS", backCSS);
			jsonDeck.putOpt("faceCSS", faceCSS);
			jsonDeck.putOpt("backgroundIndex", backgroundIndex);
			jsonDeck.putOpt("backgroundsSetID", backgroundsSetID);
			
			jsonDeck.putOpt("visibilityMode", visibilityMode);

		    JSONArray parseCards = new JSONArray();

			for(Card card: cards) {
				parseCards.put(card.toJSON());
			}

			// At most one of these keys is written, chosen by protectionMode; other modes export
			// no cards.
			if(protectionMode == PROTECTION_MODE_FREE) {
				jsonDeck.putOpt("cards", parseCards);
			}
			if(protectionMode == PROTECTION_MODE_PROTECTED) {
				jsonDeck.putOpt("protectedCards", parseCards);
			}

			if(protectionMode == PROTECTION_MODE_FORBID_COPY) {
				jsonDeck.putOpt("privateCards", parseCards);
			}
			JSONArray keywordsArray = new JSONArray();
			// Pieces are checked for length before trimming, so "a, b" gives ["a", "b"] and a
			// piece of only spaces becomes "".
			for (String s: getKeywords().split(",")) {
				if(s.length() > 0)
					keywordsArray.put(s.trim());
			}
			jsonDeck.putOpt("keywords", keywordsArray);

			if (Installation.IS_DEBUG) {
				Log.d(LOG_TAG, jsonDeck.toString());
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			e.printStackTrace();
		}
		return jsonDeck;
	}
	
	/**
	 * Always returns true, even when the query or write threw and was only logged.
	 */
	public boolean saveToDatabase(Context context){
		Cursor c = null;
        String[] columns = { "_id" };
    	SQLiteDatabase db = flashcardsHelper.getDatabase();
    	
        // Marks the SRS data as stale, which makes isFresh false until calcSRSChart runs again.
        srsLastModifiedTime = 0;

		try {
			c = db.query("decks", columns, "_id=" + id, null, null, null, null);
			// Upsert by id: an existing row is updated, otherwise a row is inserted and insert
			// stores the new id in this.id.
			if (c.moveToNext() == true) {
				update(db);
			} else {
				insert(db);
			}

            // Saved after the deck row so saveSharingInfo can bind an unbound sharing object to
            // the new id.
            if (sharingInfo != null) {
                saveSharingInfo();
            }
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
		if (c != null) c.close();

        if (cards != null) {
    		for(Card card : cards) {
    			// Only cards not yet bound to a deck get this id and are saved; cards already
    			// bound are left as they are.
    			if (card.getDeck_id() == 0) {
                    card.setDeck_id(this.id);
    			    card.saveToDatabase(context, isInClass(), true);
    			}
    		}
        }
		return true;
	}

	/**
	 * ORs in the content-updated flag while keeping the other state bits, and clears the helper's
	 * size-limit flag; neither change is written here.
	 */
	void updateSharingInfoState() {
        setSharingState(getSharingState() | Sharing.SHARING_STATE_CONTENT_UPDATED);
		flashcardsHelper.setReachedSizeLimit(false);
	}
	

	private void update(SQLiteDatabase db) {
		
		ContentValues values = new ContentValues();
		valuesPut(values);
		db.update("decks", values, "_id=" + id, null);
	}

	/**
	 * An explicit positive id is kept as the row's _id; otherwise SQLite assigns one, and
	 * db.insert returns -1 on failure, which then becomes the id.
	 */
	private void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		if (id > 0) {
			values.put("_id", id);
		}
		valuesPut(values);
		id = db.insert("decks", null, values);
	}

	/**
	 * Writes every column readMembers reads except _id; both lists must stay in step.
	 */
	private void valuesPut(ContentValues values) {
		values.put("lastCardID", lastCardID);
		values.put("imageSide", imageSide);
		values.put("secondImageSide", secondImageSide);
		values.put("title", title);
		values.put("description", description);
		values.put("dateOfCreation", dateOfCreation);
		values.put("dateOfLastModification", dateOfLastModification);
		values.put("deckFrontSide", deckFrontSide);
		values.put("creator", creator);
		values.put("folder_id", folderId);
		values.put("lang_front", frontLanguage);
		values.put("lang_back", backLanguage);
		values.put("card_count", cardsCount);
		values.put("toolsSettings", toolsSettings);
		values.put("keywords", keywords);
		values.put("flashcardexchange_id", importedDeckID);
		values.put("quizletsID", quizletsID);
		
		values.put("protectionMode", protectionMode);
		values.put("typeDeck", typeDeck);
		
		values.put("orderType", orderType);
		values.put("filterType", filterType);
		
		values.put("backFontName", backFontName);
		values.put("faceFontName", faceFontName);
		
		values.put("isKaleidoscopicBackgroundShown", isKaleidoscopicBackgroundShown);
		
		values.put("backCSS", backCSS);
		values.put("faceCSS", faceCSS);
		values.put("backgroundIndex", backgroundIndex);
		values.put("backgroundsSetID", backgroundsSetID);
		values.put("backStyleNumber", backStyleNumber);
		values.put("faceStyleNumber", faceStyleNumber);
		
		values.put("visibilityMode", visibilityMode);
	}

	/**
	 * Binds a sharing object created before the deck had an id, so its row uses the deck id as
	 * _id.
	 */
	private void saveSharingInfo() {
	    if (sharingInfo.getId() == 0 && id > 0) {
	        sharingInfo.setId(id);
        }
	    sharingInfo.saveToDatabase();
	}
	
	public Card getCardBySharedId(int sharedCardId) {
		for (Card card: getCards()) {
			if (sharedCardId == card.getShared_id()) {
				return card;
			}
		}
		// With no match null is returned; the review then starts from its own first card.
		return	null;
	}
	
	public float[] getConfidences() {
        return confidences;
	}

	/**
	 * Created once with the current id; if it is created before the first save, it holds id 0.
	 */
	public ListenSettings getListenSettings() {
		if (listenSettings == null) {
			listenSettings = new ListenSettings(flashcardsHelper, id);
		}
		return listenSettings;
	}
	
	/**
	 * Owner when the root folder has no sharing key and the deck is free, or when the folder's
	 * signed-in user is the deck's owner; getSharingInfo may create an empty sharing object here.
	 */
	private boolean isOwner() {
		Folder rootFolder = flashcardsHelper.getRootFolder(id);
		FolderSharingInfo fsi = rootFolder.getSharingInfo();
		return (fsi.getKey() == 0 && protectionMode == PROTECTION_MODE_FREE) || fsi.getAuthUserId() == getSharingInfo().getOwnerId();
	}
	
	/**
	 * Non-owners may delete when the folder's owner is also its signed-in user, or, when they
	 * differ, only if the folder has group settings.
	 */
	boolean canDelete() {
		if (isOwner()) return true;
		Folder folder = flashcardsHelper.getRootFolder(id);
		FolderSharingInfo fsi = folder.getSharingInfo();

		if (fsi.getOwnerId() != fsi.getAuthUserId()) {
			GroupSettings gs = folder.getGroupSettings();
			return gs != null;
		} else
			return true;
	}

	/**
	 * Non-owners in a folder owned by someone else may edit only free decks in an attached folder;
	 * in their own folder editing is always allowed.
	 */
	public boolean canEdit() {
		if (isOwner()) return true;
		Folder folder = flashcardsHelper.getRootFolder(id);
		FolderSharingInfo fsi = folder.getSharingInfo();

		if (fsi.getOwnerId() != fsi.getAuthUserId()) {
			return protectionMode == PROTECTION_MODE_FREE && folder.isAttachedFolder();
		} else
			return true;
	}
	

	/**
	 * Returns false only when a user deletion is not permitted; otherwise it returns true, even if
	 * the database work below threw and only a toast was shown.
	 */
	public boolean delete(boolean byUser) {
        if (byUser && !canDelete())
            return false;
		// For a shared deck, its key and revision are first added to the group folder's
		// deleted-decks map and saved, so the removal is recorded in the folder's sharing data.
		if (getSharingInfo().getKey() > 0) {
            try {
                FolderSharingInfo toInfo = FolderSharingInfo.byKey(flashcardsHelper, sharingInfo.getGroupKey());
                if (toInfo != null) {
                    toInfo.getDeletedDecks().put(String.valueOf(sharingInfo.getKey()), sharingInfo.getRevision());
                    toInfo.saveToDatabase();
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
		}

		Cursor c = null;
		try {
            SQLiteDatabase db = flashcardsHelper.getWritableDatabase();
            // Per-card media and confidence rows are removed first, then sharing, cards, media and
            // the deck row, all inside one transaction that is committed only if every step
            // succeeds.
            db.beginTransaction();
			c = FlashcardsHelper.database.query("cards",
					new String[] { "_id" }, 
					"deck_id = " + id, null, null, null, null);
			while (c.moveToNext()) {
				flashcardsHelper.removeMediaData(db, c.getLong(0));
				flashcardsHelper.removeConfidenceData(db, c.getLong(0));
			}
			removeSharingInfo();
			db.delete("cards", "deck_id=" + id, null);
			db.delete("media", "deck_id=" + id, null);
			db.delete("decks", "_id=" + id, null);
            db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null)  Log.e(LOG_TAG, e.getMessage());
			Toast.makeText(FlashcardsHelper.getAppContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		} finally {
            FlashcardsHelper.database.endTransaction();
        }
		if (c != null) c.close();
		return true;
	}

    public void sendUpdatedDeck(Context context) {
        // Uploads only when the content-updated sharing state is set, which updateSharingInfoState
        // sets; otherwise this does nothing.
        if (Sharing.SHARING_STATE_CONTENT_UPDATED == (getSharingInfo().getSharingState() & Sharing.SHARING_STATE_CONTENT_UPDATED)) {
            // Only the deck id is put in the intent, so the service works from what is stored in
            // the database.
            Intent intent = new Intent(context, SharingIntentService.class);
            Bundle args = new Bundle();
            args.putString("method", "deck_put");
            args.putLong("deck_id", id);
            intent.putExtras(args);
            context.startService(intent);
        }
    }

	/**
	 * The sharing getters below return 0 without creating sharing info, while each setter goes
	 * through getSharingInfo and creates it if needed.
	 */
	public long getOwnerId() {
        return sharingInfo == null ? 0 : sharingInfo.getOwnerId();
	}

	public void setOwnerId(long ownerId) {
        this.getSharingInfo().setOwnerId(ownerId);
	}

	public long getKey() {
        return sharingInfo == null ? 0 : sharingInfo.getKey();
	}

	public void setKey(long key) {
        this.getSharingInfo().setKey(key);
	}

	public long getRevision() {
        return sharingInfo == null ? 0 : sharingInfo.getRevision();
	}

	public void setRevision(long revision) {
        this.getSharingInfo().setRevision(revision);
	}

	public long getSize() {
        return sharingInfo == null ? 0 : sharingInfo.getSize();
	}

	public void setSize(long size) {
        this.getSharingInfo().setSize(size);
	}
	
	public long getSharingState() {
        return sharingInfo == null ? 0 : sharingInfo.getSharingState();
	}

	public void setSharingState(long sharingState) {
        this.getSharingInfo().setSharingState(sharingState);
	}

    public long getGroupKey() {
        return sharingInfo == null ? 0 : sharingInfo.getGroupKey();
    }

    public void setGroupKey(long groupKey) {
        this.getSharingInfo().setGroupKey(groupKey);
    }

    /**
     * Changes the owner only to a user already known to the helper and different from the current
     * owner; the change is not saved here.
     */
    public void updateDeckOwnerWithUserID(long ownerId) {
		if (getOwnerId() != ownerId && User.hasUser(flashcardsHelper, ownerId)) {
			setOwnerId(ownerId);
		}
	}

	/**
	 * Rejection sampling: a random card is drawn, and on the next pass it is kept with chance
	 * equal to its probability to be shown times the correction; otherwise another card is drawn.
	 * A probability of 1 or more ends the loop at once with that card.
	 */
	public Card getRandomCardWithProbabilityTbS() {
		Card randomCard = null;
		Random random = new Random();
		double probability = 0;
		while (probability < 1) {

			// On the first pass probability is 0, so this never breaks before a card has been
			// drawn.
			if (random.nextDouble() < probability) {
				break;
			}

			randomCard = getRandomCard();

			probability = randomCard.getProbabilityToBeShown() * probabilityTbS_SequentialCorrection();
		}
		return randomCard;
	}

	/* Correction factor for the probability to be shown, clamped to [0, 1]. */
	private double probabilityTbS_SequentialCorrection() {
		long cardsCount = getCardsCount();

		if (cardsCount < 2) {
			return 1D;
		}

		final long cc_90 = Math.min(cardsCount, 100);

		final double a_min = 0.3D;
		final double a_max = 0.7D;
		double a = ((double) (cc_90 - 1) / (cc_90 - 1) - a_min) / (a_max - a_min);
		a = a < 0 ? 0 : a;
		a = a > 1 ? 1 : a;

		return a;
	}

	/* Returns a uniformly random card of the deck. */
	public Card getRandomCard() {
		if (cards == null) {
			// getCards fills the cards field, so the array below is the loaded one.
			getCards();
		}
		int min = 0;
		int max = cards.length - 1;

		final int indexOfCardToShow;
		Random random = new Random();

		// nextInt(n) is uniform between 0 (inclusive) and n (exclusive)
		indexOfCardToShow = random.nextInt(max - min + 1) + min;

		return cards[indexOfCardToShow];
	}

}

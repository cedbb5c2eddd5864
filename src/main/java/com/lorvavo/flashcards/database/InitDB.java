/*
 * Holds the SQL that builds a fresh flashcards database. One array of statements creates the
 * tables, adds one seed preference row and then creates three views over those tables. A second
 * array holds the starting row for the folders table. Each element of both arrays is a single SQL
 * statement, so a caller can run them one at a time in array order. The data array inserts into
 * folders, so it can only succeed after the script array has created that table.
 */
package com.lorvavo.flashcards.database;

/**
 * Has no methods and no instance state. Both arrays are package-private static constants, so only
 * code in the database package can read them. The class itself is public and can be instantiated,
 * but an instance carries nothing. Arrays are mutable, so any code in the package that writes an
 * element changes the script for every later reader.
 */
public class InitDB {

   /**
    * The preferences INSERT comes after CREATE TABLE preferences, and the views come last. Only
    * listen_settings and subscriptions use IF NOT EXISTS, so rerunning the array on an existing
    * database fails at the first plain CREATE. unused_users lists users who own no
    * folder_sharing_info row and appear in no group_users row. authorised_users keeps users whose
    * access_token is above the empty string, which drops both '' and NULL tokens; its LEFT JOIN
    * yields one row per group membership, or one row with a NULL groupKey. deck_limits counts
    * decks that have no deck_sharing_info row with the same _id.
    */
   static final String[] dbInitScript = {
           "CREATE TABLE \"folders\" \n(  \"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL UNIQUE \n, \"name\" TEXT NOT NULL \n, \"parent_id\" integer DEFAULT 0 \n, \"type\" integer DEFAULT 0 \n)"
            , "CREATE TABLE \"decks\" \n(  \"_id\" integer unique primary key not null,\n    \"lastCardID\" integer default 1,\n    \"imageSide\" integer default 0,\n    \"title\" text  default '',\n    \"sequence\" integer default 0,\n    \"description\" text  default '', \n    \"cursor\" integer  default 0,\n    \"dateOfCreation\" text  default '',\n    \"dateOfLastModification\" text  default '',\n    \"deckFrontSide\" text  default '',\n    \"creator\" text  default '',\n    \"keywords\" text  default '',\n    \"user_id\" integer default 0,\n    \"user_name\" text  default '',\n    \"subject\" text  default '',\n    \"url\" text  default '',\n    \"lang_front\" text  default '',\n    \"lang_back\" text  default '',\n    \"lang_hint\" text  default '',\n    \"score\" integer default 0,\n    \"views\" integer default 0,\n    \"has_image\" integer default 0,\n    \"access\" text  default '',\n    \"card_count\" integer default 0,\n    \"flashcardexchange_id\" integer default 0,\n    \"folder_id\" INTEGER DEFAULT NULL\n"
                + ",  \"owner_id\" integer \n"
                + ",  \"revision\" integer \n"
                + ",  \"size\" integer \n"
                + ",  \"secondImageSide\"  INTEGER DEFAULT 1 \n"
                + ",  \"typeDeck\"  integer DEFAULT 0 \n"
                + ",  \"faceStyleNumber\"  INTEGER DEFAULT 0 \n"
                + ",  \"backStyleNumber\"  INTEGER DEFAULT 0 \n"
                + ",  \"toolsSettings\"  TEXT DEFAULT null \n"
                + ",  \"faceCSS\"  TEXT DEFAULT '' \n"
                + ",  \"backCSS\"  TEXT DEFAULT '' \n"
                + ",  \"backgroundsSetID\"  TEXT DEFAULT '' \n"
                + ",  \"backgroundIndex\"  INTEGER DEFAULT 0 \n"
                + ",  \"quizletsID\"  INTEGER DEFAULT 0 \n"
                + ",  \"protectionMode\" integer default 0\n"
                + ",  \"orderType\" integer not null default 0\n"
                + ",  \"filterType\" integer not null default 0\n"
                + ",  \"backFontName\" text default ''\n"
                + ",  \"faceFontName\" text default ''\n"
                + ",  \"isKaleidoscopicBackgroundShown\" text\n"
                + ",  \"visibilityMode\" integer not null default 0\n"
           + ")"
           , "CREATE TABLE \"cards\" \n(       \"_id\" integer unique primary key not null,\n     \"imageIsStoredLocally\" integer default 0,\n    \"format\" integer default 0,\n    \"front\" text default '',\n    \"back\" text default '',\n    \"hint\" text default '',\n    \"image_front\"  text default '',\n    \"image_url\"  text default '',\n    \"image_hint\" text default '',\n    \"last_modified\" text default '',\n    \"deck_id\" integer not null,\n    \"shared_id\" integer not null default 0\n"
                + ",    \"images\" text default null\n"
                + ",    \"media\" text default null\n"
                + ",    \"resources\" text default null\n"
                + ",    \"quizOptions\" text default null\n"
                + ",    \"color\" integer default null\n"
                + ",    \"i_know\" integer not null default 0\n"
                + ",    \"bookmark\" integer not null default 0\n"
           + ")"
           , "CREATE TABLE \"media\" \n(\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL \n, \"deck_id\" INTEGER \n, \"card_id\" INTEGER \n, \"type\" INTEGER NOT NULL  DEFAULT 0 \n, \"uid\" INTEGER NOT NULL  DEFAULT 0 \n, \"url\" TEXT \n, \"side\" INTEGER NOT NULL  DEFAULT -1 \n, \"is_stored\" TEXT NOT NULL  DEFAULT ''\n"
                + ", \"remove\" integer NOT NULL  DEFAULT 0\n"
                + ")"
           , "CREATE TABLE \"keywords\" \n(    \"_id\" integer unique primary key not null, \n    \"keyword\" text unique default '' \n)"
           , "CREATE TABLE \"deck_keywords\" \n(    \"deck_id\" integer not null, \n    \"keyword_id\" integer not null \n)"
           , "CREATE TABLE \"users\" "
                + "\n( \"_id\" integer unique primary key not null \n, \"fb_id\" integer \n, \"name\" text "
                + "\n, \"access_token\" text default ''\n, \"size_limit\" integer default 0\n, \"total_size\" integet default 0\n"
                + ", \"role_ts\" integer default 0 "
                + "\n, \"role\" text \n"
                + ", \"pictureURL\" text "
                + "\n, \"quota_expires\" text \n, \"product_id\" text \n)"
           , "CREATE TABLE \"sharing_preferences\" \n(    \"key\" text unique primary key not null, \n    \"value\" text \n)"
           , "CREATE TABLE \"folder_sharing_info\" \n( \"_id\" INTEGER UNIQUE not null \n, \"key\" integer PRIMARY KEY NOT NULL unique \n, \"type\" text \n, \"owner_id\" integer \n, \"usersRevision\" integer default 0 \n, \"decksRevision\" integer default 0 \n, \"auth_user_id\" integer default 0 \n, \"link_at\" text \n, \"key_at\" text \n, \"deleted_decks\" text \n)"
           , "CREATE TABLE \"group_settings\" \n( \"_id\" INTEGER primary key not null unique\n, \"key\" integer default 0 \n, \"pck\" integer default 0 \n, \"stid\" integer default 0 \n)"
           , "CREATE TABLE \"deck_sharing_info\" "
                + "\n( \"_id\" INTEGER PRIMARY KEY UNIQUE not null \n, \"key\" integer default 0 \n, \"owner_id\" integer \n, \"revision\" integer default 0 \n, \"size\" integer default 0 \n, \"sharing_state\" integer default 0 \n, \"group_key\" integer default 0 \n)"
           , "CREATE TABLE \"group_users\" \n( \"groupKey\" integer not null \n, \"userId\" integer not null \n, \"role_ts\" integer default 0 \n, \"role\" text \n)"
           , "CREATE TABLE \"preferences\" ( \"key\" TEXT PRIMARY KEY  NOT NULL  DEFAULT '' \n, \"value\" TEXT NOT NULL  DEFAULT '' \n)"
           , "INSERT INTO \"preferences\" VALUES('ultimate_edition','')"
           , "CREATE TABLE \"mgf_confidence\" \n( \"_id\" INTEGER UNIQUE not null \n, \"confidence\" double default 0 \n, \"lastModifiedTime\" double default 0 \n, \"srsScheduleInterval\" double default 0 \n)"
           , "CREATE  TABLE  IF NOT EXISTS \"main\".\"listen_settings\" "
                + "\n(\"_id\" INTEGER PRIMARY KEY  NOT NULL  UNIQUE , \n"
                + "\"side\" INTEGER NOT NULL  DEFAULT 0, \n"
                + "\"sequence\" INTEGER NOT NULL  DEFAULT 0, \n"
                + "\"side_pause\" DOUBLE NOT NULL  DEFAULT 1.0, \n"
                + "\"card_pause\" DOUBLE NOT NULL  DEFAULT 2.0\n)"
           , "CREATE  TABLE  IF NOT EXISTS subscriptions \n( \"product_id\" TEXT NOT NULL DEFAULT '' \n, \"order_id\" TEXT PRIMARY KEY NOT NULL UNIQUE\n"
                + ", \"purchase_time\" INTEGER default 0 \n, \"purchase_token\" TEXT NOT NULL DEFAULT ''\n, \"end_time\" INTEGER default 0 \n, \"auto_renewing\" INTEGER default 0 \n, \"error\" INTEGER default 0 \n)"
           , "CREATE VIEW \"unused_users\" AS\nSELECT \"u\".\"_id\" \nFROM \"users\" \"u\"\nWHERE \n"
                + "  NOT EXISTS (SELECT \"owner_id\" FROM \"folder_sharing_info\" WHERE \"owner_id\"=\"u\".\"_id\")\n"
                + "  AND\n"
                + "  NOT EXISTS (SELECT \"userId\" FROM \"group_users\" WHERE \"userId\"=\"u\".\"_id\")"
           , "CREATE VIEW \"authorised_users\" AS \n"
                + "SELECT \"u\".\"_id\", \"u\".\"access_token\", \"u\".\"name\", \"gu\".\"groupKey\" \nFROM \"users\" \"u\" LEFT JOIN \"group_users\" \"gu\" ON \"gu\".\"userId\"=\"u\".\"_id\" \n"
                + "WHERE \"u\".\"access_token\" > ''\n"
           , "CREATE VIEW \"deck_limits\" AS SELECT count(d._id) FROM decks d\nWHERE not exists (select _id from deck_sharing_info where _id=d._id)"
   };// end of script

   /**
    * Seeds the root folder with _id 0 and parent_id -1. Because folders.parent_id defaults to 0, a
    * folder inserted without a parent_id is placed under this row. AUTOINCREMENT only chooses an
    * id when none is supplied, so the explicit 0 is stored as given. In the same way, later
    * generated ids start at 1 and can never reach -1, so the root's parent_id matches no folder.
    * The type column is left out and takes its default of 0. The trailing semicolon still leaves
    * exactly one statement in the element.
    */
   static final String[] dbInitData = {
           "INSERT INTO \"folders\" (\"_id\", \"name\", \"parent_id\") VALUES (0, 'My Decks', -1);"
   };// end of script
}

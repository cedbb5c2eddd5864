/*
 * Gives the install a stable id and derives MD5 hex tokens from it. id() reads the INSTALLATION
 * file in the app's files directory, writing a random UUID there first if it is absent. It caches
 * the text in sID so later calls skip the disk. deleteInstallationFile clears both, so the next
 * id() call makes a new id.
 */
package com.lorvavo.flashcards.billing;

import android.content.Context;

import com.lorvavo.flashcards.database.FlashcardsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The identity of this install: a random id kept in a file of the app's own, made on first use,
 * and the MD5 tokens that bind purchases to it.
 */
public class Installation {

    public static final boolean IS_DEBUG = false;

    private static final String INSTALLATION = "INSTALLATION";
    private static final String ULTIMATE_EDITION = "ultimate_edition";

    private static String sID = null;

    public static String id() {
        return id(FlashcardsHelper.getAppContext());
    }

    /**
     * Synchronized together with deleteInstallationFile so a reset cannot interleave with a read.
     * An I/O failure is rethrown unchecked and leaves sID null, so the next call tries again.
     */
    private static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeBytes(installation, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                }
                RandomAccessFile f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                f.close();
                sID = new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    public static String uuid_ue_md5(Context context) {
        return toMD5(id(context) + " " + ULTIMATE_EDITION);
    }

    public static synchronized boolean deleteInstallationFile(Context context) {
        sID = null;
        return new File(context.getFilesDir(), INSTALLATION).delete();
    }

    public static String getMD5(String s) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // %032x pads with leading zeros so the result is always 32 hex characters, and signum 1
        // keeps a digest whose top bit is set from reading as negative.
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static String toMD5(String s) {
        try {
            return getMD5(s);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the input itself comes back, so callers always get a string.
            return s;
        }
    }

    public static void writeBytesToCacheFile(Context context, String fileName, byte[] data) throws IOException {
        writeBytes(new File(context.getCacheDir(), fileName), data);
    }

    private static void writeBytes(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}

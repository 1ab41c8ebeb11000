/*
 * Keeps downloaded books in the app's private files directory, one folder per book id under
 * "myBooks", each holding a plain-text properties file and a "pages" subfolder of page images.
 * Both image-saving methods encrypt the bytes with the inner MCrypt class (AES/CBC/PKCS5Padding)
 * before writing, and getImage decrypts them before decoding. The properties JSON's "zoomFormat"
 * values decide whether each page name ends in .jpg or .png. The same zero-padded naming scheme is
 * used to write pages, to find them again and to check whether a book is complete. getPages reads
 * the properties file back, so it returns null until savePreferencesFile has stored a file with a
 * "page" object.
 */
package co.dranono.baumanpress.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import co.dranono.baumanpress.models.BookListing;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BookFileManager {

    /**
     * MCrypt turns this into bytes with the platform default charset and uses them as the AES key,
     * so the byte length must be a valid AES key size (16, 24 or 32) or every cipher.init call
     * fails and every encrypt and decrypt throws.
     */
    private static final String SECRET_KEY = "REPLACE_WITH_KEY";
    /**
     * Used as the CBC initialisation vector for every file, which must be exactly 16 bytes;
     * because key and IV are fixed, decrypting a page needs nothing stored beside it.
     */
    private static final String IVX = "bookLibraryEncrp";



    /**
     * Only used to resolve getFilesDir when building paths.
     */
    Context ctx;
    public static final String preferencesFileName = "properties.js";
    private static final String pagesFileName = "pages.js";
    private static final String rootDir = "myBooks";
    private static final String pagesDir = "pages";

    /**
     * Creates the root folder up front; the boolean result of mkdirs is ignored, so a failure only
     * shows later as failed writes.
     */
    public BookFileManager(Context ctx) {
        this.ctx = ctx;
        String rootStr = ctx.getFilesDir() + "/" + rootDir;
        File file = new File(rootStr);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * For bookId 42 this gives <filesDir>/myBooks/42; every per-book path in this class starts
     * from here.
     */
    public String getBookDirName(BookListing book) {
        return ctx.getFilesDir() + "/" + rootDir + "/" + book.bookId;
    }

    public void createBookFolder(BookListing book) {
        String path = getBookDirName(book);
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void deleteBookFolder(BookListing book) {
        String path = getBookDirName(book);
        File f = new File(path);
        if (f.isDirectory()) {
            deleteRecursively(f);
        }
    }

    // A directory can only be deleted once it is empty
    private void deleteRecursively(File f) {
        // listFiles returns null for a plain file or on an I/O error, so the null check lets the
        // same method delete leaf files.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result is ignored, so a file that cannot be removed stays and its parent folder then
        // stays too.
        f.delete();
    }

    /**
     * The properties text is stored unencrypted, and the folder is created first because
     * FileWriter cannot create missing parent directories.
     */
    public void savePreferencesFile(String tocString, BookListing book) {
        createBookFolder(book);
        saveString(tocString, preferencesFileName, getBookDirName(book));
    }

    /**
     * The bitmap is always re-encoded as PNG by saveImage, whatever extension the name has;
     * getImage still works because BitmapFactory detects the format from the bytes.
     */
    public void savePageFile(Bitmap bitmap, String name, BookListing bookListing) {
        createBookFolder(bookListing);
        String pageDir = getBookDirName(bookListing) + "/" + pagesDir;
        File pageDirs = new File(pageDir);
        if (!dirExists(pageDir)) {
            pageDirs.mkdirs();
        }
        saveImage(bitmap, name, pageDir);
    }

    /**
     * Stores the downloaded bytes unchanged apart from encryption; the stream is read to its end
     * but not closed here.
     */
    public boolean saveRawPageFile(BufferedInputStream is, String name, BookListing bookListing) {
        createBookFolder(bookListing);
        String pageDir = getBookDirName(bookListing) + "/" + pagesDir;
        File pageDirs = new File(pageDir);
        if (!dirExists(pageDir)) {
            pageDirs.mkdirs();
        }
        return saveRawImage(is, name, pageDir);
    }

    /**
     * Index i-1 holds the file name of page i, e.g. returnArray[0] is page 1. The result is null
     * when the properties file is missing or has no parseable "page" object.
     */
    public String[] getPages(BookListing bookListing) {
        String[] returnArray = new String[bookListing.pages];
        JSONObject pagesObject = getPagesObject(bookListing);
        if (pagesObject == null) {
            returnArray = null;
        } else {
            for (int i = 1; i <= bookListing.pages; i++)
            {
                returnArray[i - 1] = getPageFileName(bookListing, i, pagesObject);
            }
        }

        return returnArray;
    }

    public JSONObject getPagesObject(BookListing bookListing) {
        JSONObject object = null;
        String preferencesString = getStringFromFile(preferencesFileName, getBookDirName(bookListing));
        // A null file (read failure) becomes -1, so it falls through to returning null.
        int indexOfBeginning = preferencesString == null ? -1 : preferencesString.indexOf("{");
        if (indexOfBeginning > -1) {
            // Any text before the first "{" is dropped so the parser starts at the JSON object.
            String jsonString = preferencesString.substring(indexOfBeginning);
            try {
                // Parse errors and a missing "page" key are swallowed, leaving the result null.
                object = new JSONObject(jsonString).getJSONObject("page");
            } catch (JSONException e) {

            }
        }
        return object;
    }

    /**
     * A page's own "zoomFormat" wins; "defaults" is consulted only if that page entry or its key
     * is missing, and jpg is used if neither exists. Example: {"3":{"zoomFormat":"png"}} gives
     * page0003_i2.png for page 3, while a page entry with "jpg" never looks at defaults.
     */
    public String getPageFileName(BookListing bookListing, int page, JSONObject pagesObject) {
        Boolean jpg = true;
        String pageStr = "" + page;
        try {
            if (pagesObject.getJSONObject(pageStr).getString("zoomFormat").equals("png")) {
                jpg = false;
            }
        } catch (JSONException e) {
            try {
                if (pagesObject.getJSONObject("defaults").getString("zoomFormat").equals("png")) {
                    jpg = false;
                }
            } catch (JSONException e2) {
            }
        }
        return getPageFileName(bookListing, page, jpg);
    }

    /**
     * Ignores the properties file: tries the .jpg name first, then .png, and returns null if
     * neither file exists or decoding fails.
     */
    public Bitmap getBookPage(BookListing book, int page) {
        String pageFolder = getBookDirName(book) + "/" + pagesDir;
        return (fileExists(getPageFileName(book, page, true), pageFolder)) ? getImage(getPageFileName(book, page, true), pageFolder) : (fileExists(getPageFileName(book, page, false), pageFolder)) ? getImage(getPageFileName(book, page, false), pageFolder) : null;
    }

    /**
     * Pads to four digits: page 7 gives page0007_i2.jpg, page 123 with jpg false gives
     * page0123_i2.png, and page 12345 stays page12345_i2.jpg.
     */
    public String getPageFileName(BookListing bookListing, int page, Boolean jpg) {
        String returnString = "page";
        if (page < 10) {
            returnString += "000" + page;
        } else if (page < 100) {
            returnString += "00" + page;
        } else if (page < 1000) {
            returnString += "0" + page;
        } else {
            returnString += "" + page;
        }

        returnString += "_i2";

        if(jpg) {
            returnString += ".jpg";
        }
        else {
            returnString += ".png";
        }
        return returnString;
    }

    public boolean saveImage(Bitmap image, String filename, String location) {
        boolean success = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        MCrypt mCrypt = new MCrypt();

        try {
            // Throws if the compressed array is empty; any exception from encryption or writing
            // ends with success still false.
            byteArray = mCrypt.encrypt(byteArray);
            String path = location + "/" + filename;
            // Try-with-resources closes the file even when write fails; an IOException from write
            // is caught by the outer catch.
            try (FileOutputStream fileStream = new FileOutputStream(new File(path))) {
                fileStream.write(byteArray);
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public boolean saveRawImage(BufferedInputStream in, String filename, String location) {
        boolean success;
        byte[] byteArray;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The whole download is buffered in memory in 16 KB chunks before encryption, because the
        // cipher is applied in one doFinal call.
        byte[] byteBuffer = new byte[16384];

        try {
            int nRead;
            while ((nRead = in.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                byteArrayOutputStream.write(byteBuffer, 0, nRead);
            }

            byteArrayOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure returns before the output file is opened, so no partial page is
            // written.
            return false;
        }

        byteArray = byteArrayOutputStream.toByteArray();
        MCrypt mCrypt = new MCrypt();

        try {
            byteArray = mCrypt.encrypt(byteArray);
            String path = location + "/" + filename;
            try (FileOutputStream fileStream = new FileOutputStream(new File(path))) {
                fileStream.write(byteArray);
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Returns null when the file is missing, empty (decrypt rejects empty input), cannot be
     * decrypted with this key and IV, or holds bytes BitmapFactory cannot decode.
     */
    public Bitmap getImage(String filename, String location) {
        Bitmap bitmap = null;
        File file = new File(location, filename);
        try (InputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            byte[] imageBytes = bos.toByteArray();

            MCrypt mCrypt = new MCrypt();

            imageBytes = mCrypt.decrypt(imageBytes);

            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Overwrites any existing file; the target folder must already exist.
     */
    public boolean saveString(String string, String filename, String location) {
        boolean success;
        try {
            File outputFile = new File(location, filename);
            BufferedWriter writer = new BufferedWriter(
                    new FileWriter(outputFile));
            writer.write(string);
            writer.close();
            success = true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            success = false;
        }

        return success;
    }

    public String getStringFromFile(String fileName, String location) {

        String result;

        try {
            File inputFile = new File(location, fileName);
            BufferedReader reader = new BufferedReader(new FileReader(
                    inputFile));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" appended, so the result always ends with a newline and
                // "\r\n" line endings become "\n".
                sb.append(line).append(
                        "\n");
            }
            reader.close();
            result = sb.toString();
            return result;
        } catch (IOException e) {
            Log.e("Exception", "File read failed: " + e.toString());
            // A missing file lands here and yields null, which getPagesObject treats as no pages.
            result = null;
        }
        return result;
    }

    public boolean dirExists(String dirname) {
        File file = new File(dirname);
        return file.exists() && file.isDirectory();
    }

    public boolean fileExists(String filename, String dirname) {
        File file = new File(dirname, filename);
        // Also true for a directory of that name.
        return file.exists();
    }

    /**
     * True only when every page from 1 to book.pages has a .jpg or .png file; with zero pages the
     * loop never runs and the result is true. File contents are not checked.
     */
    public boolean bookFullyDownloaded(BookListing book) {
        String pageFolder = getBookDirName(book) + "/" + pagesDir;
        boolean exists = true;
        for (int i = 1; i <= book.pages; i++) {
            if (!fileExists(getPageFileName(book, i, true), pageFolder)) {
                if (fileExists(getPageFileName(book, i, false), pageFolder)) {

                } else {
                    exists = false;
                }
            }
        }
        return exists;

    }

    /**
     * Each save or load creates its own instance, so the Cipher is never shared between calls.
     */
    public class MCrypt {

        private String iv = IVX;
        private IvParameterSpec ivspec;
        private SecretKeySpec keyspec;
        private Cipher cipher;

        private String SecretKey = SECRET_KEY;

        public MCrypt() {
            ivspec = new IvParameterSpec(iv.getBytes());

            keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

            try {
                // If no provider offers this transformation, cipher stays null and every encrypt
                // or decrypt then fails inside its try and is rethrown with the prefix.
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
        }

        /**
         * The cipher is re-initialised on each call with the same key and IV, so identical input
         * always gives identical output. PKCS5 padding rounds the length up to the next multiple
         * of 16: 100 bytes become 112, and 16 bytes become 32.
         */
        public byte[] encrypt(byte[] data) throws Exception {
            if (data == null || data.length == 0)
                throw new Exception("Empty data");

            try {
                cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
                return cipher.doFinal(data);
            } catch (Exception e) {
                throw new Exception("[encrypt] " + e.getMessage());
            }
        }

        /**
         * Fails with a wrapped exception when the length is not a multiple of 16 or the padding
         * does not check out, e.g. for data written with a different key.
         */
        public byte[] decrypt(byte[] data) throws Exception {
            if (data == null || data.length == 0)
                throw new Exception("Empty string");

            try {
                cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
                return cipher.doFinal(data);
            } catch (Exception e) {
                throw new Exception("[decrypt] " + e.getMessage());
            }
        }
    }
}

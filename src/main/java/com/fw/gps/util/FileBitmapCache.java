/*
 * Saves bitmaps as JPEG files in one directory, with file names derived from their keys, and
 * decodes them back on request. It keeps an access-ordered map from each key to its file path.
 * open checks the directory and returns null if it cannot be used. put writes a file, registers it
 * and trims the cache, while get decodes a registered file or adopts a matching file already on
 * disk. fileCount and totalSize track the map size and the summed file lengths, and eviction
 * starts above 64 files or cacheSize bytes.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileBitmapCache {
  private int fileCount;
  private long cacheSize;
  private final File cacheDir;
  private int quality;
  private int totalSize;
  private Bitmap.CompressFormat compressFormat;
  private final int bufferSize;
  /**
   * The byte limit ends up as the cacheSize argument, which is assigned last.
   */
  private FileBitmapCache(File cacheDir, long cacheSize) {
    this.fileCount = 0;
    this.cacheSize = 5242880;
    this.compressFormat = Bitmap.CompressFormat.JPEG;
    this.quality = 70;
    this.totalSize = 0;
    this.bufferSize = 4096;
    // The third argument, true, orders the map by access, so the first entry when iterating is the
    // least recently read or written one.
    this.entries = Collections.synchronizedMap(new LinkedHashMap(32, 0.75F, true));
    this.cacheDir = cacheDir;
    this.cacheSize = cacheSize;
  }

  private static void deleteCacheFiles(File directory) {
    File[] files = directory.listFiles(cacheFileFilter);
    for (int i = 0; i < files.length; ++i) {
      files[i].delete();
    }
  }

  /**
   * Strips every '*' and URL-encodes the rest, so any key becomes one flat file name; for example
   * "a*b c" becomes "cache_ab+c".
   */
  public static String getCacheFilePath(File directory, String key) {
    String path = null;
    try {
      path = directory.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(key.replace("*", ""), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return path;
    }
    return path;
  }

  // evicts at most four of the least recently used entries while over the limits
  private void trimCache() {
    // The oldest entry is removed first. For example, with 65 files one pass deletes the least
    // recently used one, and the loop ends because 64 is not greater than 64.
    for (int i = 0; i < 4 && (this.fileCount > this.maxFileCount || this.totalSize > this.cacheSize); i++) {
      Map.Entry entry = (Map.Entry)this.entries.entrySet().iterator().next();
      File file = new File((String)entry.getValue());
      long fileLength = file.length();
      this.entries.remove(entry.getKey());
      file.delete();
      this.fileCount = this.entries.size();
      // Subtracts the length read before deletion, which matches what putEntry added if the file
      // has not changed since.
      this.totalSize = (int)(this.totalSize - fileLength);
    }
  }

  /**
   * A static helper that resolves a name under the context's cache directory, separate from any
   * instance's cacheDir.
   */
  public static File getCacheFile(Context context, String url) {
    String cacheDirPath = context.getCacheDir().getPath();
    return new File(cacheDirPath + File.separator + url);
  }

  public static FileBitmapCache open(Context context, File cacheDir, long cacheSize) {
    // mkdir creates only the last path element, so with a missing parent the directory stays
    // absent and open returns null.
    if (!cacheDir.exists()) {
      cacheDir.mkdir();
    }
    FileBitmapCache fileBitmapCache = null;
    if ((!cacheDir.isDirectory()) || (!cacheDir.canWrite()))
    {
    	fileBitmapCache = null;
    }
    else
    	fileBitmapCache = new FileBitmapCache (cacheDir, cacheSize);
    
    return fileBitmapCache;
  }
  private void putEntry(String key, String value) {
    this.entries.put(key, value);
    this.fileCount = this.entries.size();
    // The length is read after the file is written; a missing file counts as 0.
    this.totalSize = (int)(this.totalSize + new File(value).length());
  }
  private boolean writeBitmap(Bitmap bitmap, String file) throws IOException {
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(file), this.bufferSize);
        // Writes JPEG at quality 70 through a 4096-byte buffer; if compress returns false, the
        // caller registers nothing.
        return bitmap.compress(this.compressFormat, this.quality, os);
    } finally {
      if (os != null) {
        os.close();
      }
    }
  }
  /**
   * Removes every "cache_" file in the directory, including files that were never registered,
   * and forgets the registered entries.
   */
  public void clear() {
    deleteCacheFiles(this.cacheDir);
    this.entries.clear();
    this.fileCount = 0;
    this.totalSize = 0;
  }
  public Bitmap get(String key) {
    synchronized (this.entries) {
      try {
        String file = (String)this.entries.get(key);
        String path;
          // A key not yet in the map may still have a file from an earlier run; finding that file
          // registers its path so it counts toward the limits and eviction.
          if (file == null) {
            path = getCacheFilePath(this.cacheDir, key);
            File cachedFile = new File(path);
            if (cachedFile.exists()) {
              putEntry(key, path);
              return BitmapFactory.decodeFile(path);
             }
          }else
        		return BitmapFactory.decodeFile(file);
        } catch (OutOfMemoryError e){
        }
            // A miss and an OutOfMemoryError during decoding both give null.
            return null;
        }
  }
  public void put(String key, Bitmap bitmap) {
    synchronized (this.entries) {
      // A key that is already registered is not written again, so a new bitmap under the same key
      // leaves the old file in place.
      if (this.entries.get(key) == null)
        try {
          String file = getCacheFilePath(this.cacheDir, key);
        // If writing throws IOException, the key stays unregistered and the exception is
        // swallowed.
        if (writeBitmap(bitmap, file)) {
          putEntry(key, file);
          trimCache();
        }
      } catch (IOException e) {
      }
    }
  }

  private final Map entries;
  private final int maxFileCount = 64;
  /**
   * clear deletes only names with the "cache_" prefix, the same prefix getCacheFilePath adds.
   */
  private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.startsWith("cache_");
		}
		
	};
}

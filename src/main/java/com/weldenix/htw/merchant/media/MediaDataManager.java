/*
 * Maps a media type and key to a file under the storage root plus DATA_STORE_PREFIX. The file goes
 * in an audio, image or apk subdirectory with a matching .aac, .jpg or .apk extension. The
 * constructor creates the three subdirectories. newFile recreates any missing directories and
 * creates an empty file, so convertPath also returns a path for a new key as long as creation
 * succeeds.
 */
package com.weldenix.htw.merchant.media;

import android.content.Context;
import android.text.TextUtils;

import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.weldenix.htw.merchant.util.PlatformUtils;

import java.io.File;

public class MediaDataManager {

    private Context mContext;

    private final String AUDIO_DIR = "audio";
    private final String IMAGE_DIR = "image";
    private final String APK_DIR   = "apk";

    private final String[] DIRS = new String[] {AUDIO_DIR, IMAGE_DIR, APK_DIR};

    public MediaDataManager(Context context) {
        mContext = context;

        // mkdir creates only the last level, so a subdirectory appears here only if the prefix
        // directory already exists. newFile uses mkdirs for the prefix.
        for (String dir : DIRS) {
            File localDir = new File(PlatformUtils.getSystemStoragePath(context) + HtwMerchantConstants.DATA_STORE_PREFIX + dir);
            if (!localDir.exists()) {
                localDir.mkdir();
            }
        }
    }

    /**
     * Returns null for a null or empty key, or when the file cannot be created. For example, IMAGE
     * with key "a1" gives the storage root followed by /htw/merchant/image/a1.jpg.
     */
    public String convertPath(int mediaType, String key) {
        String value = null;
        if (!TextUtils.isEmpty(key)) {
            File file = newFile(mediaType, key);
            if (file != null && file.exists()) {
                value = file.getPath();
            }

        }

        return value;
    }

    private File newFile(int mediaType, String key) {

        StringBuilder sb = new StringBuilder();
        String mediaDir = sb.append(PlatformUtils.getSystemStoragePath(mContext)).append(HtwMerchantConstants.DATA_STORE_PREFIX).toString();
        File file = new File(mediaDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        sb = new StringBuilder();
        // An unknown mediaType leaves the builder empty. Neither switch then appends anything, the
        // path stays empty, the create attempt fails silently, and convertPath returns null.
        switch (mediaType) {
            case HtwMerchantConstants.MediaType.AUDIO:
                sb.append(mediaDir).append(AUDIO_DIR).append("/");
                break;
            case HtwMerchantConstants.MediaType.IMAGE:
                sb.append(mediaDir).append(IMAGE_DIR).append("/");
                break;
            case HtwMerchantConstants.MediaType.APK:
                sb.append(mediaDir).append(APK_DIR).append("/");
            default:
                break;
        }

        file = new File(sb.toString());
        if (!file.exists()) {
            file.mkdir();
        }

        switch (mediaType) {
            case HtwMerchantConstants.MediaType.AUDIO:
                sb.append(key).append(".aac");
                break;
            case HtwMerchantConstants.MediaType.IMAGE:
                sb.append(key).append(".jpg");
                break;
            case HtwMerchantConstants.MediaType.APK:
                sb.append(key).append(".apk");
            default:
                break;
        }

        File mediaFile = new File(sb.toString());
        if(!mediaFile.exists()){
            try {
                mediaFile.createNewFile();
            } catch (Exception e) {
                //do nothing
            }
        }

        return mediaFile;
    }

}

/*
 * Bitmap helpers for writing a JPEG to disk and for decoding an image from a content URI under a
 * size limit. getBitmapFromUriLimitSize first reads only the bounds to pick a sample factor. It
 * then decodes, raising the factor and retrying after each OutOfMemoryError.
 */
package com.weldenix.htw.merchant.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    public static boolean saveBitmapToFile(Bitmap bm, int compress, String path) {
        boolean bRet = false;
        // A null or recycled bitmap returns false without touching the file system. A failure to
        // create the parent directories, the file or the stream also returns false.
        if (bm != null && !bm.isRecycled()) {
            OutputStream out = null;
            try {
                File file = new File(path);
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        return bRet;
                    }
                }

                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        return bRet;
                    }
                }
                out = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return bRet;
            } catch (IOException e) {
                e.printStackTrace();
                return bRet;
            }

            // compress is the JPEG quality (0 to 100), passed through unchanged. The result
            // reports whether compression wrote successfully.
            bRet = bm.compress(Bitmap.CompressFormat.JPEG, compress, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    public static Bitmap getBitmapFromUriLimitSize(Context context, Uri uri, int sizeLimit) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            try {
                is = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            // A factor of 1 decodes at full size when sizeLimit is zero or negative, or when the
            // image already fits.
            option.inSampleSize = 1;

            if (sizeLimit > 0) {
                /* calc inSampleSize */
                option.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in. This
                // pass consumes the stream, so it is closed here and reopened below for the real
                // decode.
                bitmap = BitmapFactory.decodeStream(is, null, option);
                option.inJustDecodeBounds = false;
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Adding 0.9 before truncating rounds the larger ratio up unless its fraction is
                // below 0.1. With a limit of 1000: width 3000 gives 3.0+0.9, truncated to 3; width
                // 2100 gives 2.1+0.9, truncated to 3; width 2050 gives 2.95, truncated to 2.
                float crop = 0.9f;
                float numW = (float) option.outWidth / sizeLimit;
                float numH = (float) option.outHeight / sizeLimit;
                if (numW > 1.0f || numH > 1.0f) {
                    if (numW > numH) {
                        option.inSampleSize = (int) (numW + crop);
                    } else {
                        option.inSampleSize = (int) (numH + crop);
                    }
                }
            }

            // Makes up to eleven decode attempts, and each OutOfMemoryError raises inSampleSize by
            // one. If the stream cannot be opened, the loop ends with a null bitmap.
            for (int i = 0; i <= 10; i++) {
                try {
                    try {
                        is = context.getContentResolver().openInputStream(uri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        bitmap = null;
                        break;
                    }

                    bitmap = BitmapFactory.decodeStream(is, null, option);
                    break;
                } catch (OutOfMemoryError e) {
                    option.inSampleSize += 1;
                    e.printStackTrace();
                } finally {
                    // Closes each attempt's stream and clears is, so the outer finally does not
                    // close it again.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        is = null;
                    }
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

}

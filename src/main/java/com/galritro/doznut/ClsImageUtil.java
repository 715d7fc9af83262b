/*
 * Loads an image from a URI, shrinks it to fit within 1024×2000 and turns it upright from its EXIF
 * orientation. It can also write a bitmap as a JPEG. resizeImg reads either through a content
 * descriptor or a file path, scales the image, then rotates it through exifOrientationToDegrees
 * and rotate. copyImg and saveBitmapToImg write JPEGs at quality 75 to path + "tmp.jpg". Every
 * instance shares one static Context, which the constructor sets and resizeImg reads.
 */
package com.galritro.doznut;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ClsImageUtil {
    /**
     * Static, so the latest constructed instance's Context is the one every call uses.
     */
    private static Context imageUtilCon = null;

    ClsImageUtil(Context imageUtilCon) {ClsImageUtil.imageUtilCon = imageUtilCon;}

    public static void recycle(Bitmap b) {
        if (null != b && !b.isRecycled()) b.recycle();
    }

    /**
     * Rotates about the bitmap's centre. When a new bitmap is produced, the input is recycled, so
     * callers must use only the returned reference. On OutOfMemoryError the unrotated input is
     * returned.
     */
    private static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try {

                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }

            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    private static int exifOrientationToDegrees(int exifOrientation) {
        int degrees = 0;
        // Only the three pure rotation tags map to degrees. Normal, flipped, transposed or missing
        // tags all give 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                degrees = 90;
                break;
            }case ExifInterface.ORIENTATION_ROTATE_180: {
                degrees = 180;
                break;
            }case ExifInterface.ORIENTATION_ROTATE_270: {
                degrees = 270;
                break;
            }
        }
        return degrees;
    }


    /**
     * 절대경로 변환
     */
    private static String getImageRealPathFromURI(ContentResolver contentResolver, Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);

        // With no cursor, the URI's own path is used as the file path.
        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
            cursor.close();
        }

        return res;
    }


    public Bitmap resizeImg(Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            Bitmap src = null;
            String strPath = null;

            // Content URIs are read through a file descriptor. Other URIs are resolved to a path
            // and decoded from disk.
            if (uri.toString().contains("content://")) {
                parcelFileDescriptor = imageUtilCon.getContentResolver().openFileDescriptor(uri, "r");

                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                src = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            } else {
                strPath = getImageRealPathFromURI(imageUtilCon.getContentResolver(), uri);

                src = BitmapFactory.decodeFile(strPath);
            }

            // 이미지 가로 및 세로 리사이징
            int width = src.getWidth();
            int height = src.getHeight();

            Matrix matrix = new Matrix();

            // Scale factors against a 1024×2000 box. A 4032×3024 photo gives 0.254 and 0.661. The
            // smaller one, 0.254, is used for both axes, giving about 1024×768.
            float zoomImgW = (float) 1024 / width;
            float zoomImgH = (float) 2000 / height;

            // When both factors are at least 1, the image already fits and the matrix stays
            // identity, so nothing is enlarged.
            if(zoomImgW >= 1.0 && zoomImgH >= 1.0) {

            } else {
                float zoomImg = zoomImgW;
                if(zoomImgW >= zoomImgH) zoomImg = zoomImgH;

                matrix.postScale(zoomImg, zoomImg);
            }

            src = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);

            // 이미지 회전
            ExifInterface exif = null;

            if (uri.toString().contains("content://")) {

                // For content URIs, orientation is read from the descriptor only on Android N and
                // later. Earlier versions leave exif null and treat the image as unrotated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    exif = new ExifInterface(parcelFileDescriptor.getFileDescriptor());
                }

            } else {
                exif = new ExifInterface(strPath);
            }

            int exifOrientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int degrees = exifOrientationToDegrees(exifOrientation);

            return rotate(src, degrees);

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            // The descriptor stays open until here, because EXIF is read from it after decoding.
            try {
                if (parcelFileDescriptor != null) parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Each call overwrites the same "tmp.jpg". path is joined without a separator, so it must end
     * with one.
     */
    public String copyImg(String uri, String path) {
        FileOutputStream fOut = null;
        String imgName = "";

        try {
            Bitmap resizeBitmap = resizeImg(Uri.parse(uri));

            File fileCacheItem = null;
            imgName = "tmp.jpg";

            fileCacheItem = new File(path+imgName);

            fOut = new FileOutputStream(fileCacheItem);

            // When resizeImg returns null, the file is still created but nothing is written to it.
            if(resizeBitmap != null) resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // The file path is returned even if reading or writing failed.
        return path+imgName;
    }


    /**
     * Writes the given bitmap as-is, with no resizing or rotation, to the same shared "tmp.jpg".
     */
    public String saveBitmapToImg(Bitmap bitmap, String path) {
        FileOutputStream fOut = null;
        String imgName = "";

        try {

            File fileCacheItem = null;
            imgName = "tmp.jpg";

            fileCacheItem = new File(path+imgName);

            fOut = new FileOutputStream(fileCacheItem);

            if(bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);

            fOut.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fOut != null) fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns the path whether or not the write succeeded.
        return path+imgName;
    }
}

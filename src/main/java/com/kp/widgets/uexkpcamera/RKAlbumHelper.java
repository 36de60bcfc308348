/*
 * Starts the system image picker for a result on the given activity. When that activity forwards
 * its onActivityResult here, the returned Uri is turned into a file path and both are handed to
 * the registered callback. openAlbum and the forwarded result must go through the same activity.
 * setCallback must be called before a successful pick returns, because the callback is invoked
 * unconditionally.
 */
package com.kp.widgets.uexkpcamera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 相册帮助类：打开系统相册，取回所选图片
 */
public class RKAlbumHelper {

    /**
     * Only results carrying this request code are handled, so the host can forward all of its
     * results here.
     */
    private static final int REQUEST_CODE_ALBUM = 61358;

    private Activity activity;
    private RKAlbumHelperCallback callback;

    public RKAlbumHelper(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(RKAlbumHelperCallback callback) {
        this.callback = callback;
    }

    /**
     * 打开相册
     */
    public void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and results without a Uri return quietly, and the
        // callback is not called.
        if (requestCode != REQUEST_CODE_ALBUM || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The path may be null when it can't be resolved. The Uri goes alongside it so the
        // receiver can still reach the image.
        callback.onFetchedImageFromAlbum(getFilePath(uri), uri);
    }

    /**
     * 由Uri取得图片文件路径：file 取其路径，content 取媒体库的路径列，取不到时为 null
     */
    private String getFilePath(Uri uri) {
        // A file Uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(uri.getScheme())) {
            // Asks the media provider for the DATA column only. A provider without that column
            // gives index -1, and an empty cursor fails moveToFirst; both leave path null. Any
            // other scheme also yields null.
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(index);
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Receives the picked image's path, which may be null, together with its Uri.
     */
    public interface RKAlbumHelperCallback {
        void onFetchedImageFromAlbum(String filePath, Uri uri);
    }
}

/*
 * Groups a file path, a PhotoView and a Bitmap that the constructor stores as given; setters can
 * replace each one later, and no field is checked for null.
 */
package com.bridarex.baselib.bean;

import android.graphics.Bitmap;

import com.bridarex.baselib.photoView.PhotoView;

public class ImageBeautyBean {

    private Bitmap bitmap;
    private String filePath;
    private PhotoView photoView;

    /**
     * The arguments are stored by reference, so the bean shares the same Bitmap and view objects
     * the caller holds.
     */
    public ImageBeautyBean(String filePath, PhotoView photoView, Bitmap bitmap) {
        this.filePath = filePath;
        this.photoView = photoView;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFilePath() {
        return filePath;
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPhotoView(PhotoView photoView) {
        this.photoView = photoView;
    }
}

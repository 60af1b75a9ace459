/*
 * Holds one row from listMediaFileThumbnails: the thumbnail's DATA path and the _ID of the image
 * or video it belongs to, with plain getters and setters.
 */
package com.brirario.tabbycat;

class MediaThumbnail {
    private String thumbnailImage;
    private long originalImageId;

    public MediaThumbnail(String thumbnail, long originalImage) {
        this.thumbnailImage = thumbnail;
        this.originalImageId = originalImage;
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(String thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }

    public long getOriginalImageId() {
        return originalImageId;
    }

    public void setOriginalImageId(long originalImageId) {
        this.originalImageId = originalImageId;
    }
}

/*
 * Holds the thumbnail, original, cached and plain url strings for one picture; every getter
 * returns its stored value except getUrl, which rewrites the url into its "_orig" form through
 * IconUtil.resolveOriginal.
 */
package com.xiaomi.mitv.socialtv.common.image;

/**
 * Image url class to show big pictures.
 */
public class ImageUrls {

    private String thumbnail;
    private String original;
    private String cached;
    private String url;

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public void setCached(String cached) {
        this.cached = cached;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getOriginal() {
        return original;
    }

    public String getUrl() {
        // For example, "a/b.png" becomes "a/b_orig.png", and a url that already holds one "_orig"
        // is kept as it is.
        final String original = IconUtil.resolveOriginal(this.url);
        // resolveOriginal gives null for a null url or one without a dot, and then the raw url is
        // returned.
        return (original == null ? this.url : original);
    }

    public String getCached() {
        return cached;
    }

}

package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * parseJson fills only the file name, original name and type. Size, path and url are set only
 * through the setters.
 */
public class Attachment implements Serializable {

    public String type;
    public String fileName;
    public String originalFileName;
    public int size;
    public String path;
    public String url;
    public String title;

    public String getFileName() {
        return fileName;
    }

    public String getType() {
        return type;
    }

    /**
     * Map key of this attachment in the claim's attachment maps: its file name.
     */
    public String getKey() {
        return fileName;
    }

    public String getTypeCode() {
        return type;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public int getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    /**
     * Missing keys become "" rather than null.
     */
    public void parseJson(JSONObject object) {
        fileName = object.optString("filename");
        originalFileName = object.optString("original_filename");
        type = object.optString("type");
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setOriginalFileName(String originalFileName){
        this.originalFileName = originalFileName;
    }
    public void setSize(int size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // A picked file's type is its MIME type (VerifyEclaimFragment tests getType() for "image").
    public void setMimeType(String mimeType) {
        this.type = mimeType;
    }

    // A picked file's rotation is kept in size (EclaimGridAdapter and VerifyEclaimFragment rotate by getSize()).
    public void setOrientation(int orientation) {
        this.size = orientation;
    }
}

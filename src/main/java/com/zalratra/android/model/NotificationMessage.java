/*
 * Holds one notification read from JSON, with a read flag that is kept only on the device.
 * Messages sort in ascending order by numeric id.
 */
package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class NotificationMessage implements Serializable, Comparable<NotificationMessage> {

    private int messageId;
    private String title;
    private String excerpt;
    private String url;
    private String created;
    /**
     * Starts as true, and parseFromJson never sets it, so callers must use setRead to mark a
     * message unread.
     */
    private Boolean read = true;

    @Override
    public int compareTo(NotificationMessage another) {
        // Both ids are widened to double before comparing, which gives the same ascending order as
        // comparing the ints.
        return Double.compare(this.messageId, another.getMessageId());
    }

    /**
     * @return the created
     */
    public String getCreated() {
        return created;
    }

    /**
     * @return the excerpt
     */
    public String getExcerpt() {
        return excerpt;
    }

    /**
     * @return the messageId
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * @return the read
     */
    public Boolean getRead() {
        return read;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Missing keys give 0 for the id and "" for the strings, and the read flag is left as it was.
     */
    public void parseFromJson(JSONObject jsonMessage)
    {
        this.messageId = jsonMessage.optInt("messageid");
        this.title = jsonMessage.optString("title");
        this.excerpt = jsonMessage.optString("excerpt");
        this.url = jsonMessage.optString("url");
        this.created = jsonMessage.optString("created");
    }

    /**
     * @param read the read to set
     */
    public void setRead(Boolean read) {
        this.read = read;
    }

}

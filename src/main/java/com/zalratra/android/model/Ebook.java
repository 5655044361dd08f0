/*
 * Holder for an ebook's id, title, thumbnail and URL, filled from a JSON object by parseJson.
 */
package com.zalratra.android.model;

import org.json.JSONObject;

public class Ebook {
  private int ebookId;

  private String title;

  private String thumb;

  private String url;

  public String getThumb() {
    return thumb;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  public void parseJson(JSONObject json) {

    // optInt gives 0 when "ebookid" is missing or is not a number.
    this.ebookId = json.optInt("ebookid");
    this.title = json.optString("title");
    this.thumb = json.optString("thumb");
    this.url = json.optString ("url");
  }
}

package com.briratec.app.android.alertmessages;

import com.briratec.app.model.database.table.row.Row;

/**
 * A message pulled from the server and shown once as a dialog. The type is 0 for a firmware
 * upgrade, 1 for an app upgrade and 2 for a global message; the expiration is in milliseconds.
 */
public class AlertMessage extends Row {
    private String messageId;
    private int type;
    private String title;
    private String text;
    private String url;
    private String urlText;
    private String graphicUrl;
    private long expiration;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlText() {
        return urlText;
    }

    public void setUrlText(String urlText) {
        this.urlText = urlText;
    }

    public String getGraphicUrl() {
        return graphicUrl;
    }

    public void setGraphicUrl(String graphicUrl) {
        this.graphicUrl = graphicUrl;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }
}

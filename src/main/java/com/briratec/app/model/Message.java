/*
 * An immutable value for one pushed message. All fields are final and set once in the constructor,
 * and only getters read them. Being Serializable lets an array of them travel in a Bundle through
 * putSerializable.
 */
package com.briratec.app.model;

import java.io.Serializable;

/**
 * A pushed message for the band: a notification or a yes/no survey. Trigger and expiry are UTC
 * milliseconds.
 */
public class Message implements Serializable {

    /**
     * Gson maps enum constants by name by default, so the type strings in the pushed JSON must
     * read exactly NOTIFICATION or SURVEY.
     */
    public enum MessageType {
        NOTIFICATION,
        SURVEY
    }

    private final int messageId;
    private final MessageType type;
    private final String name;
    private final String text;
    private final long trigger;
    private final long expires;

    public Message(int messageId, MessageType type, String name, String text, long trigger, long expires) {
        this.messageId = messageId;
        this.type = type;
        this.name = name;
        this.text = text;
        this.trigger = trigger;
        this.expires = expires;
    }

    public int getMessageId() {
        return messageId;
    }

    public MessageType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public long getTrigger() {
        return trigger;
    }

    public long getExpires() {
        return expires;
    }
}

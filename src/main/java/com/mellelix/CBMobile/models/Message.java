package com.mellelix.CBMobile.models;

/**
 * A push message as the app keeps it (SharedPrefManager's message list): title, body and type of
 * the PUSH_CALLBACK broadcast.
 */
public class Message {
    private String title;
    private String body;
    private String type;

    public Message(String title, String body, String type) {
        this.title = title;
        this.body = body;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}

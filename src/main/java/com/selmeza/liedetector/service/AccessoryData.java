package com.selmeza.liedetector.service;

import com.google.gson.Gson;

/**
 * One JSON message between the phone and the watch: {"id": ..., "type": ..., "data": ...}. The id
 * names the command and the data carries its payload as text.
 */
public class AccessoryData {

    private final Data data;

    /**
     * Parses a message from the watch. Text that is not a JSON object with an id throws, so the
     * caller can drop the message. A missing data field reads as an empty string.
     */
    public AccessoryData(String json) {
        data = new Gson().fromJson(json, Data.class);
        if (data == null || data.id == null) {
            throw new IllegalArgumentException("Not a message: " + json);
        }
    }

    /**
     * Builds a message for the watch, e.g. ("newQuestionCommand", "0", "3").
     */
    public AccessoryData(String id, String type, String payload) {
        data = new Data();
        data.id = id;
        data.type = type;
        data.data = payload;
    }

    public Data getData() {
        return data;
    }

    public String toJson() {
        return new Gson().toJson(data);
    }

    public static class Data {
        private String id;
        private String type;
        private String data = "";

        public String getId() {
            return id;
        }

        public String getData() {
            return data;
        }
    }
}

package com.alibaba.sdk.mns;

import com.google.gson.Gson;

/**
 * Control frame for the MNS long-connection server: an action (such as "connect" or "enterRoom")
 * and the room it names. MNSClientImpl sends its toString(), a JSON object, as a text frame.
 */
public class MnsControlBody {
    private final String action;
    private final String roomId;

    public MnsControlBody(String action, String roomId) {
        this.action = action;
        this.roomId = roomId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

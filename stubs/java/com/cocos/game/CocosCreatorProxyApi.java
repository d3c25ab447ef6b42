package com.cocos.game;

/**
 * Stand-in for the Cocos engine's tracking hand-off: it prints each event's name and data.
 */
public class CocosCreatorProxyApi {
    public static void startSendTrack(String eventName, String data) {
        System.out.println("track " + eventName + " " + data);
    }
}

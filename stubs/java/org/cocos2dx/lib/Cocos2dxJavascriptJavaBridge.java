package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos engine's JS bridge: the game's JavaScript side is not here, so each
 * script it would run is printed on a line of its own.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        System.out.println(script);
    }
}

/*
 * Checks that replies are escaped for a single-quoted JS string: quotes, backslashes, newlines and
 * carriage returns get a backslash, and a null message is sent as null text.
 */
package com.torvelor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeToolTest extends GameTestCase {
    @Test
    public void repliesAreEscapedForSingleQuotedJs() {
        NativeTool.getInstance().sendMsgToGame("A'B", "it's a\\b\nc\rd");
        NativeTool.getInstance().sendMsgToGame("C", null);

        assertTrue(printed().contains("eventCenter.emit('A\\'B', 'it\\'s a\\\\b\\nc\\rd')"));
        assertTrue(printed().contains("eventCenter.emit('C', 'null')"));
    }
}

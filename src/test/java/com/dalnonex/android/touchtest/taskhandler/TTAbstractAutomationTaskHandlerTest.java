package com.dalnonex.android.touchtest.taskhandler;

import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;

public class TTAbstractAutomationTaskHandlerTest {

    @Test
    public void actionCommandIsNotInteractive() {
        // The subclass adds nothing, so this checks the base rule: a map holding only a tap
        // command is not interactive.
        assertFalse(new TTAbstractAutomationTaskHandler() {
        }.isInteractiveCommand(Collections.<String, Object>singletonMap("command", "tap")));
    }
}

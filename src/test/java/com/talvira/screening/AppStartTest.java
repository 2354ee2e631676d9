package com.talvira.screening;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationInitialisesTheX5Core() throws Exception {
        assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("app").stream()
                .anyMatch(log -> log.msg.equals(" onViewInitFinished is false"))));
    }
}

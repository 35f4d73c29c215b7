/*
 * With hasBle returning false to openGame, InitGSensor is expected to show an alert with the given
 * text and to send Unity only onBleInitFail.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.solvenex.UnityGame;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class NoBleTest extends UnityGame {

    @Override
    protected boolean hasBle() {
        return false;
    }

    @Test
    public void warnsAndReportsTheFailure() {
        ComBleWrapper.InitGSensor();
        assertEquals("This cell phone is not support BLE features.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of("OnCONNECTNotificationEvent onBleInitFail"), unity());
    }
}

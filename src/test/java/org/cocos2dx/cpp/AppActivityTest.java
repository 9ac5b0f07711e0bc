/*
 * Checks AppActivity's startup wiring and its OPEN_WEB message with Robolectric. Building the
 * activity must hand it to BluetoothController and show the engine view, and OPEN_WEB must turn
 * the URL it carries into a VIEW intent.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valvifen.indianpoker.BluetoothController;
import com.valvifen.indianpoker.JNIHandler;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startHandsTheActivityToTheControllerAndShowsTheEngineView() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity, ReflectionHelpers.getField(BluetoothController.getInstance(), "activity"));
        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
        assertSame(activity, view.getContext());
        assertTrue(view.isAttachedToWindow());
        // queueEvent runs the event on the caller's thread here, so the flag is already set when
        // it is checked.
        boolean[] ran = {false};
        view.queueEvent(() -> ran[0] = true);
        assertTrue(ran[0]);
    }

    @Test
    public void openWebStartsAViewIntentForTheUrl() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // The message runs on the main looper, so it is idled before the started intent is read.
        AppActivity.sendHandlerMessage(JNIHandler.HANDLER_MESSAGE.OPEN_WEB.ordinal(), "https://example.com/rules");
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/rules"), intent.getData());
    }
}

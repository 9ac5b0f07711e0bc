/*
 * Turns message codes, read as positions in HANDLER_MESSAGE, into BluetoothController role calls
 * or into opening a URI with an ACTION_VIEW intent. The switch lives in a Handler.Callback passed
 * to the superclass. Because it returns false, Handler's own handleMessage also runs afterward.
 */
package com.valvifen.indianpoker;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.cocos2dx.cpp.AppActivity;

public class JNIHandler extends Handler {
    private AppActivity activity;

    /**
     * msg.what indexes values(), so reordering these constants changes which action each code
     * triggers; a code outside 0 to 5 throws.
     */
    public static enum HANDLER_MESSAGE {
        HOST,
        GUEST,
        CLOSE,
        BLOCK,
        UNBLOCK,
        OPEN_WEB,
    }

    public JNIHandler(AppActivity activity)
    {
        super(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                //convert msg.what to the enum
                JNIHandler.HANDLER_MESSAGE hm = JNIHandler.HANDLER_MESSAGE.values()[msg.what];
                switch(hm) {
                    case HOST:
                        BluetoothController.getInstance().host();
                        break;
                    case GUEST:
                        BluetoothController.getInstance().guest();
                        break;
                    case CLOSE:
                        BluetoothController.getInstance().close();
                        break;
                    case BLOCK:
                        BluetoothController.getInstance().detectStop();
                        break;
                    case UNBLOCK:
                        BluetoothController.getInstance().detectStart();
                        break;
                    case OPEN_WEB: {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse((String)msg.obj));
                        // Inside the callback, activity is the constructor argument, not the field
                        // set below.
                        activity.startActivity(intent);
                        break;
                    }
                }
                return false;
            }
        });

        this.activity = activity;
    }
}

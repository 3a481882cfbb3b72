/*
 * Implements Handler.Callback without handling anything: handleMessage returns false, so Android
 * falls through to the Handler's own handleMessage.
 */
package app.handler;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

public final class MessageHandler implements Handler.Callback {

    @NonNull
    public static org.greenrobot.eventbus.EventBus getInstance() {
        return null;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        return false;
    }
}

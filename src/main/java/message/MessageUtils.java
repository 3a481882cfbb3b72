package message;

import toast.ToastUtils;

/**
 * Short user messages.
 */
public class MessageUtils {

    public static void show(String message) {
        ToastUtils.show(message);
    }
}

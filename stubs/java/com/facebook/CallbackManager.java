/*
 * Stand-in for the Facebook SDK's CallbackManager (called members only): the activity hands it its
 * results, and it passes each one to what was registered for that request code (the login).
 * Registry and its register method are the stand-in's own.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    final class Registry implements CallbackManager {

        public interface ResultHandler {
            void onResult(int resultCode, Intent data);
        }

        private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

        public void register(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = handlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onResult(resultCode, data);
            return true;
        }
    }
}

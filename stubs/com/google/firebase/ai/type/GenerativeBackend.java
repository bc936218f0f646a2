// Stand-in for Firebase AI Logic (firebase-ai), which is not served here, and whose model server can't be reached: see
// GenerativeModel for how it answers.
package com.google.firebase.ai.type;

public class GenerativeBackend {
    private GenerativeBackend() {
    }

    public static GenerativeBackend googleAI() {
        return new GenerativeBackend();
    }
}

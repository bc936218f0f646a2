// Stand-in for Firebase AI Logic (firebase-ai), which is not served here: see GenerativeModel.
package com.google.firebase.ai;

import com.google.firebase.ai.type.GenerativeBackend;

public class FirebaseAI {
    private FirebaseAI() {
    }

    public static FirebaseAI getInstance(GenerativeBackend backend) {
        return new FirebaseAI();
    }

    public GenerativeModel generativeModel(String modelName) {
        return new GenerativeModel(modelName);
    }
}

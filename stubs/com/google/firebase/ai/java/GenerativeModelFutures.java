// Stand-in for Firebase AI Logic (firebase-ai): the Java futures wrapper around GenerativeModel.
package com.google.firebase.ai.java;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.ai.GenerativeModel;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;

public class GenerativeModelFutures {
    private final GenerativeModel model;

    private GenerativeModelFutures(GenerativeModel model) {
        this.model = model;
    }

    public static GenerativeModelFutures from(GenerativeModel model) {
        return new GenerativeModelFutures(model);
    }

    public ListenableFuture<GenerateContentResponse> generateContent(Content... prompt) {
        try {
            // Runs the model on the caller's thread before returning, unlike the library, whose
            // future completes later.
            return Futures.immediateFuture(model.generateContent(prompt));
        } catch (RuntimeException e) {
            return Futures.immediateFailedFuture(e);
        }
    }
}

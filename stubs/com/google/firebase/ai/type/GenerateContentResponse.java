// Stand-in for Firebase AI Logic (firebase-ai): the model's answer.
package com.google.firebase.ai.type;

public class GenerateContentResponse {
    private final String text;

    public GenerateContentResponse(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

// Stand-in for Firebase AI Logic (firebase-ai): a message's text parts.
package com.google.firebase.ai.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Text only: no role or other parts, unlike the library's Content.
 */
public class Content {
    private final List<String> texts;

    private Content(List<String> texts) {
        this.texts = Collections.unmodifiableList(texts);
    }

    public List<String> getTexts() {
        return texts;
    }

    public static class Builder {
        private final List<String> texts = new ArrayList<>();

        public Builder addText(String text) {
            texts.add(text);
            return this;
        }

        public Content build() {
            return new Content(new ArrayList<>(texts));
        }
    }
}

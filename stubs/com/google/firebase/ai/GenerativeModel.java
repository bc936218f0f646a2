// Stand-in for Firebase AI Logic (firebase-ai), which is not served here; its model server can't be reached. It answers
// on the device from the prompt it is given: the last "User:" line of the prompt (or its first line when there is none),
// quoted back with what it counted in the prompt and the durations ("1h 30m") the prompt holds. It has no knowledge of
// its own.
package com.google.firebase.ai;

import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenerativeModel {
    private final String modelName;

    GenerativeModel(String modelName) {
        this.modelName = modelName;
    }

    public GenerateContentResponse generateContent(Content... prompt) {
        StringBuilder text = new StringBuilder();
        for (Content content : prompt) {
            for (String part : content.getTexts()) {
                text.append(part).append('\n');
            }
        }
        String question = null;
        int lines = 0;
        for (String line : text.toString().split("\n")) {
            if (line.trim().isEmpty()) continue;
            lines++;
            if (question == null) question = line.trim();
            if (line.startsWith("User:")) question = line.substring("User:".length()).trim();
        }
        if (question == null) {
            throw new IllegalArgumentException("The prompt is empty");
        }
        int words = question.split("\\s+").length;
        StringBuilder times = new StringBuilder();
        Matcher time = Pattern.compile("\\d+h \\d{2}m").matcher(text);
        while (time.find()) times.append(times.length() == 0 ? " Durations in your data: " : ", ").append(time.group());
        return new GenerateContentResponse("You asked: **" + question + "** (" + words + " words, in a prompt of "
                + lines + " lines)." + times + " " + modelName + " is not reachable in this build, so this answer was made on the device from the prompt alone.");
    }
}

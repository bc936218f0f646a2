/*
 * Watches accessibility events and presses the global Back action to leave YouTube Shorts,
 * Instagram Reels and blocked websites. Each event's active-window root goes to a background
 * HandlerThread, which picks a handler by package and mode setting: Hard mode backs out of any
 * Shorts or Reels screen, while Normal mode remembers the first item's comment or like count and
 * backs out once it changes. For browser packages the URL is read from known address-bar view IDs,
 * falling back to a breadth-first tree search, and checked with the website blocker. Shared fields
 * debounce Back presses and hold the last seen count.
 */
package com.fenvanor.ai.Service;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.fenvanor.ai.Others.WebsiteBlockerManager;
import com.fenvanor.ai.SharedPreferences.AppSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;

public class AppAccessibilityService extends AccessibilityService {
    private static final String TAG = "AppAccessibilityService";
    /**
     * Delay after which triggerBackAction accepts another Back press.
     */
    private static final long BACK_ACTION_DEBOUNCE_TIME = 1000; // 1 second debounce

    /**
     * Set by triggerBackAction and cleared by its delayed reset, or earlier when a Hard-mode or
     * Instagram handler finds the blocked screen gone.
     */
    private boolean hasTriggeredBack = false;
    private HandlerThread handlerThread;
    /**
     * All event processing and the debounce reset run on this one thread, so the state fields
     * below are only touched there.
     */
    private Handler backgroundHandler;
    /**
     * Comment count of the first Short seen in Normal mode; a different count later means another
     * Short is on screen.
     */
    private String previousCommentsCount = null;
    private boolean isShortBlocked = false;
    /**
     * Like count of the first Reel seen in Normal mode, used the same way as
     * previousCommentsCount.
     */
    private String currentLikeNumber = null;



    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("AccessibilityServiceThread");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null) return;

        // The root is fetched on the event thread but used and then recycled on the background
        // thread, after the handlers below have finished with it.
        AccessibilityNodeInfo rootNode = getRootInActiveWindow();
        if (rootNode == null) return;

        // Copied into a String so the posted task does not read the event object.
        String packageName = event.getPackageName().toString();

        backgroundHandler.post(() -> {
            try {
                if ("com.google.android.youtube".equals(packageName) && AppSettings.isYouTubeShortsEnabled(this)) {
                    // Only the exact values "Hard" and "Normal" act; any other mode leaves the
                    // screen alone.
                    String mode = AppSettings.getItemMode(this, "YouTube Shorts");
                    if ("Hard".equals(mode)) {
                        handleYouTubeShorts(rootNode);
                    } else if ("Normal".equals(mode)) {
                        handleYouTubeShortsNormalMode(rootNode);
                    }
                } else if ("com.instagram.android".equals(packageName) && AppSettings.isInstagramReelsEnabled(this)) {
                    String mode = AppSettings.getItemMode(this, "Instagram Reels");
                    if ("Hard".equals(mode)) {
                        handleInstagramReels(rootNode);
                    } else if ("Normal".equals(mode)) {
                        handleInstagramReelsNormalMode(rootNode);
                    }
                }

                // Browser detection is by substring, so any package name containing one of these
                // words is treated as a browser.
                if (packageName.contains("chrome") || packageName.contains("firefox") ||
                        packageName.contains("brave") || packageName.contains("com.sec.android.app.sbrowser") ||
                        packageName.contains("edge") || packageName.contains("emmx") || packageName.contains("opera") ||
                        packageName.contains("pawxy")) {

                    String url = extractUrl(rootNode, packageName);

                    if (url != null && WebsiteBlockerManager.isUrlBlocked(getApplicationContext(), url)) {
                        triggerBackAction("Blocked Website: " + url);
                    }
                }
            } finally {
                rootNode.recycle();
            }
        });
    }

    /**
     * Tries the known address-bar view IDs for the browser in order and returns the first node
     * text that is entirely a URL; if none matches, or the package has no ID list, it falls back
     * to scanning the whole tree.
     */
    private String extractUrl(AccessibilityNodeInfo rootNode, String packageName) {
        if (rootNode == null) return null;

        List<String> viewIds = new ArrayList<>();
        if (packageName.contains("chrome") || packageName.contains("brave")) {
            viewIds.add("com.android.chrome:id/url_bar");
        } else if (packageName.contains("firefox")) {
            viewIds.add("org.mozilla.firefox:id/url_bar");
        } else if (packageName.contains("com.sec.android.app.sbrowser")) {
            viewIds.add("com.sec.android.app.sbrowser:id/toolbar_url");
            viewIds.add("com.sec.android.app.sbrowser:id/search_box_text");
            viewIds.add("com.sec.android.app.sbrowser:id/url_bar");
            viewIds.add("com.sec.android.app.sbrowser:id/urlline");
        } else if (packageName.contains("edge") || packageName.contains("emmx")) {
            viewIds.add("com.microsoft.emmx:id/omnibox_edit_text");
            viewIds.add("com.microsoft.emmx:id/omnibox");
        } else if (packageName.contains("opera")) {
            viewIds.add("com.opera.browser:id/url_bar");
            viewIds.add("com.opera.browser:id/url_field");
        } else if (packageName.contains("pawxy")) {
            viewIds.add("com.pawxy.browser:id/url_bar");
            viewIds.add("com.pawxy.browser:id/url_field");
        }

        for (String viewId : viewIds) {
            List<AccessibilityNodeInfo> urlNodes = rootNode.findAccessibilityNodeInfosByViewId(viewId);
            if (urlNodes != null && !urlNodes.isEmpty()) {
                for (AccessibilityNodeInfo urlNode : urlNodes) {
                    if (urlNode != null && urlNode.getText() != null) {
                        String urlText = urlNode.getText().toString().trim();
                        // Address-bar text must be a URL as a whole; "example.com/page" passes,
                        // while a plain search phrase does not and the loop moves on.
                        if (isValidUrl(urlText)) {
                            return urlText;
                        }
                    }
                }
            }
        }
        return searchTreeForUrl(rootNode);
    }

    /**
     * Breadth-first search from the root that returns the first URL found in any node, checking
     * each node's text before its content description.
     */
    private String searchTreeForUrl(AccessibilityNodeInfo rootNode) {
        if (rootNode == null) return null;

        Queue<AccessibilityNodeInfo> queue = new LinkedList<>();
        queue.add(rootNode);

        Set<AccessibilityNodeInfo> visited = new HashSet<>();
        visited.add(rootNode);

        while (!queue.isEmpty()) {
            AccessibilityNodeInfo current = queue.poll();
            if (current == null) continue;


            String text = extractUrlFromCharSequence(current.getText());
            if (text != null) return text;

            text = extractUrlFromCharSequence(current.getContentDescription());
            if (text != null) return text;

            for (int i = 0; i < current.getChildCount(); i++) {
                AccessibilityNodeInfo child = current.getChild(i);
                if (child != null && !visited.contains(child)) {
                    queue.add(child);
                    visited.add(child);
                }
            }
        }
        return null;
    }

    /**
     * Unlike isValidUrl, this accepts a URL anywhere in the text and returns only that part, so
     * "visit example.com now" yields "example.com".
     */
    private String extractUrlFromCharSequence(CharSequence text) {
        if (text == null) return null;
        String str = text.toString().trim();
        if (str.isEmpty()) return null;

        Matcher matcher = Patterns.WEB_URL.matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    private boolean isValidUrl(String url) {
        return url != null && !url.isEmpty() && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Any Shorts screen triggers Back, subject to the debounce; leaving Shorts clears the debounce
     * at once, so the next visit is blocked immediately.
     */
    private void handleYouTubeShorts(AccessibilityNodeInfo rootNode) {
        if (isYouTubeShortsUI(rootNode)) {
            triggerBackAction("YouTube Shorts blocked");
        } else {
            hasTriggeredBack = false;
        }
    }

    private void handleInstagramReels(AccessibilityNodeInfo rootNode) {
        if (isInstaReelsOpen(rootNode)) {
            triggerBackAction("Instagram Reels blocked");
        } else {
            hasTriggeredBack = false;
        }
    }

    /**
     * Lets the first Short play: its comment count is stored, and Back fires only when a later
     * event shows a different count, for example "245" stored and then "1032" seen.
     */
    private void handleYouTubeShortsNormalMode(AccessibilityNodeInfo rootNode) {
        if (isYouTubeShortsUI(rootNode)) {
            String currentCommentsCount = getCommentsCountFromDescription(rootNode);

            if (currentCommentsCount != null) {
                if (previousCommentsCount == null) {
                    previousCommentsCount = currentCommentsCount;
                } else if (!currentCommentsCount.equals(previousCommentsCount)) {
                    blockShorts("YouTube Shorts blocked");
                }
            }
        } else {
            // Clears the stored count only after a block; otherwise the count of the last Short
            // seen stays and is compared on the next visit.
            resetShortsState();
        }
    }

    /**
     * Bypasses triggerBackAction's debounce, and clearing the stored count makes the next Short
     * seen the new allowed one.
     */
    private void blockShorts(String message) {
        isShortBlocked = true;
        previousCommentsCount = null;
        performGlobalAction(GLOBAL_ACTION_BACK);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        Log.d(TAG, message);
    }

    private void resetShortsState() {
        if (isShortBlocked) {
            isShortBlocked = false;
            previousCommentsCount = null;
        }
    }

    /**
     * Depth-first search for a description like "View 245 comments", returning the first all-digit
     * word, here "245"; a count such as "1.2K" has no all-digit word, so the search continues into
     * the children.
     */
    private String getCommentsCountFromDescription(AccessibilityNodeInfo node) {
        if (node == null) return null;

        try {
            if (node.getContentDescription() != null) {
                String desc = node.getContentDescription().toString();
                if (desc.startsWith("View ") && desc.contains(" comments")) {
                    String[] parts = desc.split(" ");
                    for (String part : parts) {
                        if (part.matches("\\d+")) {
                            return part;
                        }
                    }
                }
            }

            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child == null) continue;

                String result = getCommentsCountFromDescription(child);
                recycleNode(child);
                if (result != null) return result;
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Same first-item-then-compare rule as the Shorts Normal mode, keyed on the like count, but
     * Back goes through triggerBackAction's debounce and the stored count is always cleared on
     * leaving Reels.
     */
    private void handleInstagramReelsNormalMode(AccessibilityNodeInfo rootNode) {
        if (isInstaReelsOpen(rootNode)) {
            String newLikeNumber = getLikeNumberFromReel(rootNode);

            if (newLikeNumber != null) {
                if (currentLikeNumber == null) {
                    currentLikeNumber = newLikeNumber;
                } else if (!newLikeNumber.equals(currentLikeNumber)) {
                    triggerBackAction("Instagram Reels blocked");
                    currentLikeNumber = null;
                }
            }
        } else {
            hasTriggeredBack = false;
            currentLikeNumber = null;
        }
    }

    /**
     * Returns the text between "Like number is" and the next period, so "Like number is 1,024.
     * Double tap" gives "1,024"; with no period after the marker, substring throws and the catch
     * returns null for this node.
     */
    private String getLikeNumberFromReel(AccessibilityNodeInfo node) {
        if (node == null) return null;

        try {
            if (node.getContentDescription() != null) {
                String desc = node.getContentDescription().toString();
                if (desc.contains("Like number is")) {
                    int startIndex = desc.indexOf("Like number is") + "Like number is".length();
                    int endIndex = desc.indexOf('.', startIndex);
                    return desc.substring(startIndex, endIndex).trim();
                }
            }

            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child == null) continue;

                String result = getLikeNumberFromReel(child);
                recycleNode(child);
                if (result != null) return result;
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Ignores calls while the flag is set; otherwise presses Back, shows the message and schedules
     * the flag's reset after BACK_ACTION_DEBOUNCE_TIME on the background thread.
     */
    private void triggerBackAction(String message) {
        if (hasTriggeredBack) return;

        hasTriggeredBack = true;
        performGlobalAction(GLOBAL_ACTION_BACK);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        backgroundHandler.postDelayed(() -> hasTriggeredBack = false, BACK_ACTION_DEBOUNCE_TIME);
    }

    /**
     * Depth-first search for any view whose resource name contains one of four Shorts player
     * fragments, stopping at the first match.
     */
    private boolean isYouTubeShortsUI(AccessibilityNodeInfo node) {
        if (node == null) return false;

        String id = node.getViewIdResourceName();
        if (id != null && (id.contains("reel_progress_bar") ||
                id.contains("reel_player_page_container") ||
                id.contains("reel_recycler") ||
                id.contains("reel_player_underlay"))) {
            return true;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;

            if (isYouTubeShortsUI(child)) {
                recycleNode(child);
                return true;
            }
            recycleNode(child);
        }
        return false;
    }

    /**
     * True when the root has the Reels pager ID, or when the root or any node below it has the
     * Reels video container ID.
     */
    private boolean isInstaReelsOpen(AccessibilityNodeInfo node) {
        String id = node.getViewIdResourceName();

        if (id != null && id.equals("com.instagram.android:id/clips_viewer_view_pager")) {
            return true;
        }

        return doesNodeByIdExist(node, "com.instagram.android:id/clips_video_container");
    }

    /**
     * Depth-first search for an exact view ID match, recycling each child after its subtree is
     * searched.
     */
    private boolean doesNodeByIdExist(AccessibilityNodeInfo root, String id) {
        if (root == null) return false;

        if (id.equals(root.getViewIdResourceName())) {
            return true;
        }

        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo child = root.getChild(i);
            if (child == null) continue;

            if (doesNodeByIdExist(child, id)) {
                recycleNode(child);
                return true;
            }
            recycleNode(child);
        }
        return false;
    }

    private void recycleNode(AccessibilityNodeInfo node) {
        if (node != null) {
            node.recycle();
        }
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "AccessibilityService interrupted");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely still runs messages already due but drops later ones, such as a pending
        // debounce reset.
        handlerThread.quitSafely();
    }
}

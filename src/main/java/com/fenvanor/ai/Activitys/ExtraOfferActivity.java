/*
 * Shows a time-limited discounted yearly subscription offer. onCreate maps the incoming offer code
 * to a product id, queries Play for prices with a BillingClient, and starts a five-minute
 * countdown that closes the screen when it runs out. A separate BillingProcessor checks for an
 * existing subscription and runs the purchase flow, writing the subscribed flag to the
 * "app_prefs_sub" preferences. Closing the screen with the close icon records dismissal data,
 * which the static shouldShow later reads to decide when the offer may appear again.
 */
package com.fenvanor.ai.Activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenvanor.ai.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ExtraOfferActivity extends AppCompatActivity {

    /**
     * The preference file and keys are shared by saveDismissalData and the static shouldShow, so
     * callers can check them without this activity running.
     */
    public static final String OFFER_PREFS = "OfferPrefs";
    public static final String KEY_DISMISS_TIMESTAMP = "dismissTimestamp";
    public static final String KEY_DISMISS_COUNT = "dismissCount";
    public static final String KEY_INSTALL_TIMESTAMP = "installTimestamp";

    /**
     * Set in onBillingInitialized when the yearly discount subscription is found auto-renewing.
     */
    private boolean isActiveSubscription = false;
    private TextView tvMinute, tvSecond, tvOriginalPrice;
    private ImageView ivClose;
    private String offerCode;
    private BillingProcessor billingProcessor;
    private AppCompatButton btn_get_pro;
    /**
     * Product id chosen by setupOffer; both the purchase button and setPricing key off it.
     */
    private String currentSubscriptionId;
    private MediaPlayer mediaPlayer;
    private TextView tv_discounted_price, tv_discount, tv_original_price;

    private static final String LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

    private PurchaseInfo purchaseInfo;
private CountDownTimer countDownTimer;

    /**
     * Filled from the product query, keyed by product id, and read by setPricing.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Becomes true only after a successful product query, so setPricing does nothing if it runs
     * earlier.
     */
    private boolean isPricingDataReady = false;

    private boolean hasAudioPlayed;
    private boolean isAudioEnabled;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_extra_offer);
        // Pads the root view by the system bar insets, because edge-to-edge drawing lets content
        // run under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        Window window = getWindow();
        // The window needs this flag to draw the custom bar colors set below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Get the color resources for the navigation bar and status bar
        int navBarColor = ContextCompat.getColor(this, R.color.extra_offer_nav_bar_color);
        int statusBarColor = ContextCompat.getColor(this, R.color.extra_offer_nav_bar_color);

        // Set the navigation bar color
        window.setNavigationBarColor(navBarColor);

        // Set the status bar color
        window.setStatusBarColor(statusBarColor);

        tvMinute = findViewById(R.id.tv_minute);
        tvSecond = findViewById(R.id.tv_second);
        tvOriginalPrice = findViewById(R.id.tv_original_price);
        ivClose = findViewById(R.id.iv_close);
        btn_get_pro = findViewById(R.id.btn_get_pro);
        tv_discounted_price = findViewById(R.id.tv_discounted_price);
        tv_discount = findViewById(R.id.tv_discount);

        // Get the offer code from intent
        offerCode = getIntent().getStringExtra("offerCode");
        // setupOffer runs before the price fetch, so currentSubscriptionId is already known when
        // the asynchronous query result arrives and setPricing looks it up.
        setupOffer();
        fetchSubscriptionPrices();

        // Initially hide the close icon
        ivClose.setVisibility(View.GONE);
        // The close icon appears 3000 ms later, so the offer stays on screen for at least three
        // seconds before it can be dismissed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> ivClose.setVisibility(View.VISIBLE), 3000);

        // Strike-through original price using code
        tvOriginalPrice.setPaintFlags(tvOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Only the close icon records a dismissal. Leaving through the timer, the back button or a
        // purchase does not touch the dismissal preferences.
        ivClose.setOnClickListener(v -> {
            saveDismissalData();
            finish();
        });

        startTimer();

        // Initialize BillingProcessor
        billingProcessor = new BillingProcessor(this, LICENSE_KEY, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {
                // Handle successful product purchase
                handleSubscriptionSuccess(productId, details);
            }

            @Override
            public void onBillingError(int errorCode, Throwable throwable) {
            }

            @Override
            public void onBillingInitialized() {

                // Load owned purchases from Google Play
                billingProcessor.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                    }

                    @Override
                    public void onPurchasesError() {
                        Log.d("ExtraOfferActivity", "Failed to load purchases from Google");
                    }
                });

                // Map of subscription IDs to their corresponding messages
                Map<String, String> subscriptions = new HashMap<>();
                subscriptions.put("final_discount_yearly_subscription", "12 Months subscription is active");

                isActiveSubscription = false;
                for (Map.Entry<String, String> entry : subscriptions.entrySet()) {
                    String subscriptionId = entry.getKey();
                    String message = entry.getValue();

                    // Retrieve subscription purchase info
                    purchaseInfo = billingProcessor.getSubscriptionPurchaseInfo(subscriptionId);

                    // Check if the subscription is active
                    if (purchaseInfo != null &&
                            purchaseInfo.purchaseData != null &&
                            purchaseInfo.purchaseData.autoRenewing) {

                        // Subscription is active

                        Toast.makeText(ExtraOfferActivity.this, message, Toast.LENGTH_SHORT).show();

                        isActiveSubscription = true;
                        break; // Exit loop if an active subscription is found
                    } else {
                        // Subscription is not active or has expired
                        Log.d("ExtraOfferActivity", "Expired");

                    }
                }

                // When no match is found, this clears the subscribed flag;
                // handleSubscriptionSuccess sets the same key to true.
                if (!isActiveSubscription) {
                    SharedPreferences sharedPreferences = getSharedPreferences("app_prefs_sub", MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("IS_USER_SUBSCRIBED", false).apply();

                    Log.d("ExtraOfferActivity", "No active subscription found");
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }
        });

        // None of the handler callbacks above fire before this call. Until onBillingInitialized
        // runs, subscribeToPlan shows a toast instead of starting a purchase.
        billingProcessor.initialize();

        // Subscribe button click listener
        btn_get_pro.setOnClickListener(v -> {
            if (currentSubscriptionId != null && !currentSubscriptionId.isEmpty()) {
                subscribeToPlan(currentSubscriptionId);
            } else {
                Toast.makeText(this, "Offer details not available.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counts down five minutes, ticking every 1000 ms, filling the minute and second fields and
     * closing the activity at the end. For example, with 185000 ms left, minutes is 3 and seconds
     * is 185 % 60 = 5, shown as "03" and "05".
     */
    private void startTimer() {
        // Calculate total time for 5 minutes
        long totalTimeInMillis = TimeUnit.MINUTES.toMillis(5);

        countDownTimer = new CountDownTimer(totalTimeInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Convert milliseconds to minutes and seconds
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                // toSeconds returns the total number of seconds, so the modulo keeps the shown
                // value between 0 and 59.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                // Update TextView
                tvMinute.setText(String.format(Locale.getDefault(), "%02d", minutes));
                tvSecond.setText(String.format(Locale.getDefault(), "%02d", seconds));
            }

            @Override
            public void onFinish() {
                // Call finish() only if the activity is not already finishing
                if (!isFinishing()) {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Records a dismissal in one editor: the current time, the dismissal count plus one, and the
     * install time if none is stored yet, all saved asynchronously by apply.
     */
    private void saveDismissalData() {
        SharedPreferences prefs = getSharedPreferences(OFFER_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long currentTime = System.currentTimeMillis();
        editor.putLong(KEY_DISMISS_TIMESTAMP, currentTime);

        // The count is read from the stored value before this edit is saved, so the first
        // dismissal turns 0 into 1.
        int dismissCount = prefs.getInt(KEY_DISMISS_COUNT, 0);
        editor.putInt(KEY_DISMISS_COUNT, dismissCount + 1);

        long installTimestamp = prefs.getLong(KEY_INSTALL_TIMESTAMP, -1);
        if (installTimestamp == -1) {
            editor.putLong(KEY_INSTALL_TIMESTAMP, currentTime);
        }

        editor.apply();
    }

    /**
     * Decides whether the offer may be shown. The first call, with no install time stored, saves
     * the current time and returns false. Before any dismissal, the offer shows once two days have
     * passed since install. After one dismissal it waits seven days from the last dismissal, and
     * after any other count ten days. For example, with two dismissals and the last one nine days
     * ago, the delay is ten days, so the result is false.
     */
    public static boolean shouldShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OFFER_PREFS, MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();

        long installTimestamp = prefs.getLong(KEY_INSTALL_TIMESTAMP, -1);
        long dismissTimestamp = prefs.getLong(KEY_DISMISS_TIMESTAMP, -1);
        int dismissCount = prefs.getInt(KEY_DISMISS_COUNT, 0);

        // This check writes to preferences as a side effect, so the very first query always
        // returns false.
        if (installTimestamp == -1) {
            prefs.edit().putLong(KEY_INSTALL_TIMESTAMP, currentTime).apply();
            return false;  // Do not show immediately
        }

        // saveDismissalData writes the timestamp and the count together, so this branch covers
        // only the state with no dismissal recorded.
        if (dismissTimestamp == -1 && dismissCount == 0) {
            // First time display criteria
            return currentTime - installTimestamp >= TimeUnit.DAYS.toMillis(2);
        } else {
            // Subsequent display criteria based on dismiss count
            long dismissDelay = dismissCount == 1 ? TimeUnit.DAYS.toMillis(7) : TimeUnit.DAYS.toMillis(10);
            return currentTime - dismissTimestamp >= dismissDelay;
        }
    }

    /**
     * Maps the offer code to a discount label and a product id; null or unknown codes fall back to
     * 66% and the final-discount yearly subscription. The null branch assigns the default code
     * because a switch on a null String throws a NullPointerException.
     */
    private void setupOffer() {
        if (offerCode == null) {
            // Default values in case offerCode is null
            offerCode = "FENVANOR66";
            tv_discount.setText("66%");
            currentSubscriptionId = "final_discount_yearly_subscription";
        }

        // Handle the case where offerCode is one of the predefined strings
        switch (offerCode) {
            case "FENVANOR66":
                tv_discount.setText("66%");
                currentSubscriptionId = "final_discount_yearly_subscription";
                break;
            case "FENVANOR72":
                tv_discount.setText("72%");
                currentSubscriptionId = "first_offer_discount_yearly";
                break;
            case "SPECIALALLIDO80":
                tv_discount.setText("80%");
                currentSubscriptionId = "second_offer_discount_yearly";
                break;
            default:
                tv_discount.setText("66%");
                currentSubscriptionId = "final_discount_yearly_subscription";
                break;
        }
    }


    /**
     * Opens a BillingClient only to read the prices of the four yearly products. Its purchase
     * listener is empty because purchases go through BillingProcessor.
     */
    private void fetchSubscriptionPrices() {
        BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, list) -> {
                })
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // If setup fails, the price fields keep their layout values.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("yearly_plan")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("final_discount_yearly_subscription")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("first_offer_discount_yearly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("second_offer_discount_yearly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());

                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    // Stores every returned product by id; setPricing touches views, so it is
                    // posted to the main thread with runOnUiThread.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                            for (ProductDetails productDetails : productDetailsList) {
                                productDetailsMap.put(productDetails.getProductId(), productDetails);
                            }
                            isPricingDataReady = true;
                            runOnUiThread(this::setPricing);
                        }
                    });
                }
            }

            // The discounted price is the formatted price of the first pricing phase of the first
            // offer on the chosen product. The original price comes from yearly_plan the same way
            // and is shown struck through, as set in onCreate.
            private void setPricing() {
                if (isPricingDataReady) {
                    // Set the price for the current subscription
                    if (productDetailsMap.containsKey(currentSubscriptionId)) {
                        ProductDetails productDetails = productDetailsMap.get(currentSubscriptionId);
                        if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                            String formattedPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                            tv_discounted_price.setText(formattedPrice); // Update UI with the price
                        }
                    }

                    // Set the price for the yearly plan
                    if (productDetailsMap.containsKey("yearly_plan")) {
                        String formattedPrice = productDetailsMap.get("yearly_plan").getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                        tvOriginalPrice.setText(formattedPrice); // Update UI with the price
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Starts the Play purchase flow only once BillingProcessor is initialized. Otherwise it shows
     * a toast, unless the activity is finishing.
     */
    private void subscribeToPlan(String subscriptionId) {
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            billingProcessor.subscribe(this, subscriptionId);
        } else {
 if (!isFinishing()) {
                Toast.makeText(this, "Billing is not initialized.", Toast.LENGTH_SHORT).show();
            }        }
    }

    /**
     * Sets the subscribed flag, optionally plays a thank-you sound, then opens MainActivity and
     * finishes this screen so that back does not return to the offer.
     */
    private void handleSubscriptionSuccess(String productId, PurchaseInfo details) {
        // Handle the successful subscription
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs_sub", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("IS_USER_SUBSCRIBED", true).apply();
        if (!isFinishing()) {
            Toast.makeText(this, "Subscription successful!", Toast.LENGTH_SHORT).show();
        }
        if (isAudioEnabled) {
            playSound();
        }

        // Go to the main activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * MediaPlayer.create returns null when the player cannot be built, so the sound is skipped in
     * that case. The completion listener releases the player after each play.
     */
    private void playSound() {

        mediaPlayer = MediaPlayer.create(this, R.raw.thanks_for_subscribing);
        if (mediaPlayer != null) {
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                mediaPlayer = null;
            });
        }

    }
    /**
     * Cancelling the timer stops onFinish from calling finish on a destroyed activity; the billing
     * processor is released along with it.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

}

/*
 * Shows a timed subscription offer: a five-minute countdown, a struck-through reference price, a
 * discounted annual price, and a button that starts the annual subscription purchase. Prices come
 * from a separate BillingClient query that fills productDetailsMap and then updates the two price
 * views on the UI thread. A BillingProcessor runs the purchase flow and, once initialized, checks
 * whether the annual subscription is auto-renewing. Closing through the icon records a dismissal
 * in OfferPrefs, and the static shouldShow reads those same keys to decide when the offer is due
 * again. The fragment removes itself when closed, when the countdown ends or after a successful
 * purchase.
 */
package com.fenvanor.ai.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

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

public class ExtraOfferFragment extends Fragment {

    private TextView tvMinute, tvSecond, tvOriginalPrice, tv_original_price,tv_discounted_price;
    private ImageView ivClose;
    private AppCompatButton btn_get_pro;
    private CountDownTimer countDownTimer;
    /**
     * SharedPreferences file and keys shared by saveDismissalData, which writes the dismissal
     * keys, and shouldShow, which reads them and writes the install timestamp on its first call.
     */
    public static final String OFFER_PREFS = "OfferPrefs";
    public static final String KEY_INSTALL_TIMESTAMP = "installTimestamp";
    public static final String KEY_DISMISS_TIMESTAMP = "dismissTimestamp";
    public static final String KEY_DISMISS_COUNT = "dismissCount";
    private BillingProcessor billingProcessor;
    private PurchaseInfo purchaseInfo;
    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY_HERE";
    /**
     * Set in onBillingInitialized; it becomes true only when the annual subscription is found
     * auto-renewing.
     */
    private boolean isActiveSubscription;

    private MediaPlayer mediaPlayer;

    private boolean isAudioEnabled;
    private boolean hasAudioPlayed;
    /**
     * Maps product id to details and is filled by the price query in fetchSubscriptionPrices;
     * isPricingDataReady becomes true only after a successful query, so the price setters skip an
     * empty map.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private boolean isPricingDataReady = false;

    public ExtraOfferFragment() {
        isActiveSubscription=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extra_offer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvMinute = view.findViewById(R.id.tv_minute);
        tvSecond = view.findViewById(R.id.tv_second);
        tvOriginalPrice = view.findViewById(R.id.tv_original_price);
        ivClose = view.findViewById(R.id.iv_close);
        btn_get_pro = view.findViewById(R.id.btn_get_pro);
        tv_discounted_price = view.findViewById(R.id.tv_discounted_price);
        // Starts the asynchronous price query before the rest of the setup; the results reach the
        // views later, once the query returns, and only if the fragment is still added.
        fetchSubscriptionPrices();

        ivClose.setVisibility(View.GONE);

        // The close icon stays hidden for the first 3000 ms, so the offer cannot be dismissed
        // during that time.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ivClose.setVisibility(View.VISIBLE);
            }
        }, 3000);



        // ORs the strike-through flag into the existing paint flags, which keeps the other flags,
        // so the reference price reads as crossed out.
        tvOriginalPrice.setPaintFlags(tvOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Only this path records a dismissal; the countdown ending or a purchase closes the
        // fragment without touching OfferPrefs.
        ivClose.setOnClickListener(v -> {
            saveDismissalData();
            closeFragment();
        });

        startTimer();

        // Purchase and ownership events arrive through these callbacks, which can fire after the
        // fragment is detached, hence the isAdded checks before any use of the context.
        billingProcessor = new BillingProcessor(requireActivity(), LICENSE_KEY, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productid, PurchaseInfo details) {
                if (!isAdded()) return;
                handleSubscriptionSuccess(productid, details);
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Handle restored purchases if needed
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                if (!isAdded()) return;
            }

            @Override
            public void onBillingInitialized() {
                if (!isAdded()) return;

                // Refreshes owned purchases in the background; the subscription check below does
                // not wait for it and reads whatever the processor holds at this moment.
                billingProcessor.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        if (!isAdded()) return;
                        // Called when purchases are correctly fetched from Google Play
                    }

                    @Override
                    public void onPurchasesError() {
                        if (!isAdded()) return;
                        Log.d("ExtraOfferFragment", "Failed to load purchases");
                    }
                });

                Map<String, String> subscriptions = new HashMap<>();
                subscriptions.put("annually_subscription", "12 Months subscription is active");

                // Reset on each initialization and set true only by the first entry whose purchase
                // data is auto-renewing; a purchase that is not auto-renewing counts as inactive
                // and is only logged.
                isActiveSubscription = false; // Assume no active subscription initially

                for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
                    String subscriptionId = subscription.getKey();
                    String subscriptionMessage = subscription.getValue();

                    purchaseInfo = billingProcessor.getSubscriptionPurchaseInfo(subscriptionId);
                    if (purchaseInfo != null && purchaseInfo.purchaseData != null && purchaseInfo.purchaseData.autoRenewing) {
                        // Active subscription found
                        if (isAdded()) {
                            Toast.makeText(getContext(), subscriptionMessage, Toast.LENGTH_SHORT).show();
                        }
                        isActiveSubscription = true;
                        break; // Stop checking further as we found an active subscription
                    } else {
                    Log.d("SubscriptionActivity","Expired");

                  }
                }

                // Only the negative case is written here; the true value of IS_USER_SUBSCRIBED in
                // app_prefs_sub is written by handleSubscriptionSuccess after a purchase.
                if (!isActiveSubscription) {
                    // No active subscription found, update SharedPreferences
                    if (!isAdded()) return;

                    SharedPreferences prefs = requireContext().getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("IS_USER_SUBSCRIBED", false).apply();

                    Log.d("ExtraOfferFragment", "No active subscription found");
                }


            }
        });
        // Setup is asynchronous, so onBillingInitialized runs later; until then subscribeToPlan
        // only shows a toast.
        billingProcessor.initialize();

        btn_get_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscribe to the annual plan
                subscribeToPlan("annually_subscription");

            }
        });

    }

    private void startTimer() {
        long totalTime = TimeUnit.MINUTES.toMillis(5);
        // Counts down five minutes in one-second ticks. Example: with 299,500 ms left, minutes is
        // 4 and seconds is 299 % 60 = 59, shown as 04:59.
        countDownTimer = new CountDownTimer(totalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                tvMinute.setText(String.format(Locale.getDefault(), "%02d", minutes));
                tvSecond.setText(String.format(Locale.getDefault(), "%02d", seconds));
            }

            @Override
            public void onFinish() {
                closeFragment();
            }
        }.start();
    }

    /**
     * The timestamp and the incremented count go in one editor. Example: a stored count of 0
     * becomes 1, so shouldShow next waits seven days from this moment.
     */
    private void saveDismissalData() {
        if (getContext()== null) return;
        SharedPreferences prefs = getContext().getSharedPreferences(OFFER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_DISMISS_TIMESTAMP, System.currentTimeMillis());
        int dismissCount = prefs.getInt(KEY_DISMISS_COUNT, 0);
        editor.putInt(KEY_DISMISS_COUNT, dismissCount + 1);
        editor.apply();
    }


    private void  closeFragment()
    {
        // The timer, the purchase callback and the close icon can all reach this point, possibly
        // after the fragment has been removed; the remove commit itself runs asynchronously.
        if(!isAdded() || getParentFragmentManager()==null) return;
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * The first call stores the install time and returns false. Before any dismissal, the offer
     * shows once two days have passed since install. After one dismissal it waits seven days from
     * that dismissal, and after two or more it waits ten. Example: dismissed twice, last at time
     * T, this returns false at T plus 9 days and true at T plus 10.
     */
    public static boolean shouldShow( Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OFFER_PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long installTimestamp = prefs.getLong(KEY_INSTALL_TIMESTAMP, -1);
        long dismissTimestamp = prefs.getLong(KEY_DISMISS_TIMESTAMP, -1);
        int dismissCount = prefs.getInt(KEY_DISMISS_COUNT, 0);

        if (installTimestamp == -1) {
            prefs.edit().putLong(KEY_INSTALL_TIMESTAMP, now).apply();
            return false;
        }

        if (dismissTimestamp == -1 && dismissCount == 0) {
            return now - installTimestamp >= TimeUnit.DAYS.toMillis(2);
        }

        long waitTime = dismissCount == 1 ? TimeUnit.DAYS.toMillis(7) : TimeUnit.DAYS.toMillis(10);
        return now - dismissTimestamp >= waitTime;
    }


    /**
     * Uses a BillingClient separate from the BillingProcessor, only to read subscription prices
     * for the annual and yearly product ids.
     */
    private void fetchSubscriptionPrices() {
        BillingClient billingClient = BillingClient.newBuilder(requireActivity())
                .setListener((billingResult, purchases) -> {
                    // Handle purchase updates (not required for price fetching)
                })
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are queried only when setup succeeds; on any other response code
                // nothing is queried and no price is set.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("yearly_plan")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("annually_subscription")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());

                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    // Each returned product is stored under its id; a failed query leaves both the
                    // map and the ready flag unchanged.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (queryResult, productDetailsList) -> {
                        if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                            for (ProductDetails productDetails : productDetailsList) {
                                productDetailsMap.put(productDetails.getProductId(), productDetails);
                            }

                            // Mark data ready and update UI
                            isPricingDataReady = true;
                            if (isAdded()) {
                                // Here this is the connection listener, so its own setPricing
                                // runs; views are touched only on the UI thread and only while the
                                // fragment is added.
                                requireActivity().runOnUiThread(this::setPricing);
                            }
                        }
                    });
                }
            }

            // Takes the formatted price of the first pricing phase of the first offer of each
            // product: the annual one goes to the discounted price view and the yearly one to the
            // struck-through view. A product missing from the map leaves its view unchanged.
            private void setPricing() {
                if (!isPricingDataReady)    return;

                if (productDetailsMap.containsKey("annually_subscription")) {
                    ProductDetails annualInfo = productDetailsMap.get("annually_subscription");
                    ProductDetails.SubscriptionOfferDetails annualOfferDetails = annualInfo.getSubscriptionOfferDetails().get(0);
                    String annualPrice = annualOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    tv_discounted_price.setText(annualPrice);
                }

                if (productDetailsMap.containsKey("yearly_plan")) {
                    ProductDetails monthlyInfo = productDetailsMap.get("yearly_plan");
                    ProductDetails.SubscriptionOfferDetails monthlyOfferDetails = monthlyInfo.getSubscriptionOfferDetails().get(0);
                    String monthlyPrice = monthlyOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    tvOriginalPrice.setText(monthlyPrice);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Handle disconnection logic if needed
            }
        });
    }


    /**
     * Same steps as the listener's setPricing, run against the fragment's own fields.
     */
    private void setPricings() {

        if (!isPricingDataReady)   return;    // Data is not ready; skip updating UI


    // Set the annual plan price
    if (productDetailsMap.containsKey("annually_subscription")) {
        ProductDetails annualInfo = productDetailsMap.get("annually_subscription");
        ProductDetails.SubscriptionOfferDetails annualOfferDetails = annualInfo.getSubscriptionOfferDetails().get(0);
        String annualPrice = annualOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        tv_discounted_price.setText(annualPrice);
    }

    // Set the yearly plan price
    if (productDetailsMap.containsKey("yearly_plan")) {
        ProductDetails monthlyInfo = productDetailsMap.get("yearly_plan");
        ProductDetails.SubscriptionOfferDetails monthlyOfferDetails = monthlyInfo.getSubscriptionOfferDetails().get(0);
        String monthlyPrice = monthlyOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        tvOriginalPrice.setText(monthlyPrice);
    }

}
    /**
     * The purchase result comes back through onProductPurchased, which calls
     * handleSubscriptionSuccess.
     */
    private void subscribeToPlan(String productId) {
        if (billingProcessor.isInitialized()) {
            billingProcessor.subscribe(requireActivity(), productId);
        } else {
            if (!isAdded()) return;
            Toast.makeText(getContext(), "Billing is not initialized.", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Marks the user as subscribed in app_prefs_sub, confirms with a toast, plays the thank-you
     * sound when audio is enabled, and closes the offer.
     */
    private void handleSubscriptionSuccess(String productId, PurchaseInfo details) {
        if (!isAdded()) return;

        // Store the subscription status
        SharedPreferences prefs = requireContext().getSharedPreferences("app_prefs_sub", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("IS_USER_SUBSCRIBED", true).apply();

        Toast.makeText(getContext(), "Subscription successful!", Toast.LENGTH_SHORT).show();
        if (isAudioEnabled) {
            playSound();
        }
        closeFragment();
    }


    /**
     * The player is created and started, then released in its completion listener, which also
     * clears the field so no released player stays referenced.
     */
    private void playSound() {
        mediaPlayer = MediaPlayer.create(requireActivity(), R.raw.thanks_for_subscribing);
        mediaPlayer.start();

        // Release resources after audio completion
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            mediaPlayer = null;
        });
    }

    /**
     * Cancelling the timer stops ticks and onFinish after the fragment is gone, and releasing the
     * processor ends its billing connection.
     */
    @Override
    public void onDestroy() {
        if (countDownTimer != null) countDownTimer.cancel();
        if (billingProcessor != null) billingProcessor.release();
        super.onDestroy();

    }
}

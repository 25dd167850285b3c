/*
 * Shows the cart form's order summary and, when the server enables it, prepares an Android Pay
 * purchase through Braintree. setFragmentVars reads the wallet status and client token from the
 * form JSON. onFormParsed then fills the labels and, if the wallet is enabled, checks that Android
 * Pay is ready, fetches tokenization parameters and builds a MaskedWalletRequest, which
 * CartActivity uses to initialize its wallet button. setLabels must run first because the
 * request's estimated total and cart come from mOrderTotal and mOrderSummaryItems. An invalid
 * client token or a not-ready answer hides the button instead.
 */
package com.mividex.views;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.models.CartItem;
import com.mividex.models.OrderSummaryItem;
import com.braintreepayments.api.AndroidPay;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.TokenizationParametersListener;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;

import java.util.Collection;
import java.util.LinkedHashMap;

public class CartFragment extends BFormFragment {

    /**
     * Status sent by the server; only the exact text "enabled" turns on the wallet flow.
     */
    protected String mWalletButtonStatus;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Read together with the status and passed by CartActivity to the confirmation screen.
     */
    protected String mBraintreeClientToken;
    private BraintreeFragment mBrainTreeFragment;
    protected LinkedHashMap<String, OrderSummaryItem> mOrderSummaryItems;
    protected OrderSummaryItem mOrderTotal;
    /**
     * Set by CartActivity.setupFragment from the activity layout; setLabels writes the total label
     * and value into it.
     */
    protected RelativeLayout mOrderTotalContainer;
    protected Button mPrimaryButton;

    protected void setFragmentVars(JsonNode root, Context context) {
        super.setFragmentVars(root, context);

        // Both values are read only when the form carries google_wallet_button; otherwise they
        // keep their previous values.
        if (root.get("google_wallet_button") != null) {
            mWalletButtonStatus = root.get("google_wallet_button").asText();
            mBraintreeClientToken = root.get("braintree_client_token").asText();
        }

    }

    @Override
    protected void onFormParsed() {
        setLabels();

        // Comparing against the literal also covers a null status, which skips the wallet flow.
        if ("enabled".equals(mWalletButtonStatus)) {
            try {
                mBrainTreeFragment = BraintreeFragment.newInstance(getActivity(), mBraintreeClientToken);
                mBrainTreeFragment.getGoogleApiClient(new BraintreeResponseListener<GoogleApiClient>() {
                    @Override
                    public void onResponse(GoogleApiClient googleApiClient) {

                        // Kept in mGoogleApiClient when Braintree delivers it; the readiness check
                        // below starts without waiting for it.
                        mGoogleApiClient = googleApiClient;
                    }
                });
            } catch (InvalidArgumentException e) {
                // There was an issue with the authorization string: no Android Pay.
                ((CartActivity) getActivity()).hideAndroidPayButton();
                // Returning here skips the readiness check, which needs the Braintree fragment.
                return;
            }

            AndroidPay.isReadyToPay(mBrainTreeFragment, new BraintreeResponseListener<Boolean>() {
                @Override
                public void onResponse(Boolean isReadyToPay) {
                    if (isReadyToPay) {
                        if(mBrainTreeFragment != null) {
                            AndroidPay.getTokenizationParameters(mBrainTreeFragment, new TokenizationParametersListener() {
                                @Override
                                public void onResult(PaymentMethodTokenizationParameters parameters, Collection<Integer> allowedCardNetworks) {

                                    // The request asks for a shipping address and a phone number,
                                    // prices in USD and takes the order total as the estimated
                                    // price, so it relies on setLabels having found a "total" row.
                                    MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                                            .setPaymentMethodTokenizationParameters(parameters)
                                            .addAllowedCardNetworks(allowedCardNetworks)
                                            .setMerchantName("Mividex")
                                            .setShippingAddressRequired(true)
                                            .setPhoneNumberRequired(true)
                                            .setCurrencyCode("USD")
                                            .setCart(buildWalletCart())
                                            .setEstimatedTotalPrice(mOrderTotal.value_decimal.toPlainString())
                                            .build();

                                    ((CartActivity) getActivity()).initializeWalletFragment(maskedWalletRequest);
                                }
                            });
                        }

                    } else {
                        ((CartActivity)getActivity()).hideAndroidPayButton();
                    }
                }
            });
        }
    }

    protected String getBraintreeClientToken() {
        return mBraintreeClientToken;
    }

    /**
     * Without a "total" row, mOrderTotal and the total labels keep whatever they held before.
     */
    protected void setLabels() {

        // Rebuilt on every parse and keyed by role; when a role repeats, the later item replaces
        // the earlier one.
        mOrderSummaryItems = new LinkedHashMap<>();
        for (Object item : mItems) {

            if(item instanceof OrderSummaryItem) {
                mOrderSummaryItems.put(((OrderSummaryItem) item).role, ((OrderSummaryItem) item));
            }
        }

        // Update primary button
        mPrimaryButton.setText(mPostLabel);

        // Update order summary
        if (mOrderSummaryItems.containsKey("total")) {
            mOrderTotal = mOrderSummaryItems.get("total");
            ((TextView)mOrderTotalContainer.findViewById(android.R.id.text1)).setText(mOrderTotal.label);
            ((TextView)mOrderTotalContainer.findViewById(android.R.id.text2)).setText(mOrderTotal.value);
        }
    }

    protected Cart buildWalletCart() {
        // The cart total is the order's total row, not a sum of the line items added below.
        Cart.Builder cartBuilder = Cart.newBuilder()
                .setCurrencyCode("USD")
                .setTotalPrice(mOrderTotal.value_decimal.toPlainString());

        for(Object formItem : mItems) {

            // Only CartItem entries become product lines; the summary rows are added separately
            // below.
            if(formItem instanceof CartItem) {

                CartItem cartItem = (CartItem) formItem;

                LineItem lineItem = LineItem.newBuilder()
                            .setCurrencyCode("USD")
                            .setDescription(cartItem.offer.variant.full_name)
                            .setQuantity(String.valueOf(cartItem.quantity))
                            .setUnitPrice(cartItem.offer.price_decimal.toPlainString())
                            .setTotalPrice(cartItem.total_price_decimal.toPlainString())
                            .build();

                cartBuilder.addLineItem(lineItem);
            }
        }

        // A role missing from the summary gives null, and its line is skipped.
        OrderSummaryItem tax = mOrderSummaryItems.get("tax");
        OrderSummaryItem shipping = mOrderSummaryItems.get("shipping");
        OrderSummaryItem discount = mOrderSummaryItems.get("discount");
        OrderSummaryItem credit = mOrderSummaryItems.get("credit");

        // Tax and shipping lines carry their line-item roles, while the discount and credit lines
        // set none.
        if(tax != null) {
            LineItem taxLine = LineItem
                    .newBuilder()
                    .setCurrencyCode("USD")
                    .setDescription("Tax")
                    .setRole(LineItem.Role.TAX)
                    .setTotalPrice(tax.value_decimal.toPlainString())
                    .build();

            cartBuilder.addLineItem(taxLine);
        }

        if(shipping != null) {
            LineItem shippingLine = LineItem
                    .newBuilder()
                    .setCurrencyCode("USD")
                    .setDescription("Shipping")
                    .setRole(LineItem.Role.SHIPPING)
                    .setTotalPrice(shipping.value_decimal.toPlainString())
                    .build();

            cartBuilder.addLineItem(shippingLine);
        }

        if(discount != null) {
            LineItem discountLine = LineItem
                    .newBuilder()
                    .setCurrencyCode("USD")
                    .setDescription("Discount")
                    .setTotalPrice(discount.value_decimal.toPlainString())
                    .build();

            cartBuilder.addLineItem(discountLine);
        }

        if(credit != null) {
            LineItem creditLine = LineItem
                    .newBuilder()
                    .setCurrencyCode("USD")
                    .setDescription("Credit")
                    .setTotalPrice(credit.value_decimal.toPlainString())
                    .build();

            cartBuilder.addLineItem(creditLine);
        }

        return cartBuilder.build();
    }
}

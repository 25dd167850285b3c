/*
 * Hosts the cart form fragment and a wallet buy button, and turns quantity edits into cart updates
 * sent through CommerceController. The plus, minus and picker controls change the shown count, and
 * the controller's didUpdate and didFail callbacks reload the cart fragment. The wallet path
 * starts with CartFragment calling initializeWalletFragment. It continues through the masked
 * wallet result in onActivityResult and the address save, then opens WalletConfirmationActivity.
 * The activity registers with the controller before each request and unregisters in both callbacks
 * and in onDestroy.
 */
package com.mividex.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mividex.R;
import com.mividex.controllers.CommerceController;
import com.mividex.controllers.ErrorController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DialogHelper;
import com.mividex.helpers.WalletHelper;
import com.mividex.models.CartItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

import java.util.LinkedHashMap;

public class CartActivity extends BFormActivity implements CommerceController.CommerceListener {

    /**
     * Request code under which the wallet fragment returns its result, matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_MASKED_WALLET = 1001;
    protected static final String TAG = "CartActivity";
    protected static final String CART_FRAGMENT_KEY = "com.mividex.views.BFormActivity.CART_FRAGMENT_KEY";
    public static final String QUANTITY_DIALOG = "QUANTITY_DIALOG";
    /**
     * Built in setup and shared by every quantity picker dialog; it acts on whichever view
     * quantityNumber last stored in activeQuantityView.
     */
    protected DialogInterface.OnClickListener quantityListener;
    View activeQuantityView;
    private SupportWalletFragment mWalletFragment;
    private MaskedWallet mMaskedWallet;

    protected int getContentView() {
        return R.layout.frag_cart;
    }

    protected void setup() {

        quantityListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The dialog's choice index is zero-based, so the first entry, 0, means a quantity
                // of 1.
                int quantity = which + 1;

                if(activeQuantityView instanceof Button) {

                    ((Button) activeQuantityView).setText(String.valueOf(quantity));

                    // The new count is sent only when the view carries its CartItem as tag;
                    // otherwise only the label changes.
                    if(activeQuantityView.getTag() instanceof CartItem) {
                        CartItem ci = (CartItem) activeQuantityView.getTag();
                        updateQuantity(ci, quantity);
                    }
                }
            }
        };

        url = ApiHelper.getUrl(ApiHelper.CART_URL_TOKEN);

        // Create and instantiate Form fragment. If it exists, return to previous state
        setupFragment();
    }

    protected CartFragment getFragment() {
        return (CartFragment) fragment;
    }

    protected void setupFragment() {

        // Create and instantiate Form fragment. If it exists, return to previous state
        fragment = (CartFragment) getSupportFragmentManager().findFragmentByTag(CART_FRAGMENT_KEY);
        // A fragment found by its tag is one restored after a re-creation; only when none exists
        // is a new one added, so the container never holds two.
        if(fragment == null) {
            fragment = (CartFragment) Fragment.instantiate(this, CartFragment.class.getName(), null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, CART_FRAGMENT_KEY).commit();
        }

        // Hook up Order Summary views
        getFragment().mOrderTotalContainer = (RelativeLayout) findViewById(R.id.order_total_container);

        // Hook up primary button
        LinearLayout primaryButtonContainer = (LinearLayout)findViewById(R.id.row_form_primary_button);
        // These views from the activity layout are handed to the fragment, which fills them in
        // setLabels.
        getFragment().mPrimaryButton = (Button) primaryButtonContainer.findViewById(android.R.id.text1);
        createAndAddWalletFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQUEST_CODE_MASKED_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // RESULT_OK carries the masked wallet; it is kept for the confirmation
                        // screen, and its address is saved first.
                        mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                        saveWalletAddress(mMaskedWallet);
                        break;
                    // A user cancel is ignored, while any other result code is reported as a
                    // wallet error.
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        handleWalletError(resultCode);
                        break;
                }
                break;
            default:
                break;
        }
    }

    protected void handleWalletError(int errorCode) {
        switch(errorCode) {
            // Only the spending-limit code gets its own message; every other code shows the
            // generic unavailable text.
            case WalletConstants.ERROR_CODE_SPENDING_LIMIT_EXCEEDED:
                Toast.makeText(this,
                        getString(R.string.google_wallet_spending_limit_exceeded),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, getString(R.string.google_wallet_unavailable), Toast.LENGTH_LONG).show();
                break;
        }
    }

    protected void saveWalletAddress(MaskedWallet maskedWallet) {
        LinkedHashMap<String, String> postBody = WalletHelper.getSaveAddressPostBody(maskedWallet);
        // Registering first lets the controller's didUpdate with ACTION_SAVE_ADDRESS open the
        // confirmation screen.
        CommerceController.getInstance(getBaseContext()).addListener(this);
        CommerceController.getInstance(getBaseContext()).saveAddress(postBody);
    }

    public void quantityNumber(View v) {

        // Remembered so the shared quantityListener knows which button and CartItem the picked
        // value belongs to.
        this.activeQuantityView = v;
        final DialogFragment df = DialogHelper.quantityDialogFor(quantityListener);
        df.show(getSupportFragmentManager(), QUANTITY_DIALOG);
    }

    public void quantityPlus(View v) {

        // The count button is a sibling of the plus or minus button, found through their common
        // parent, and its text is parsed as a whole number.
        Button num = (Button)((ViewGroup)v.getParent()).findViewById(R.id.quantityNumber);

        int q = Integer.valueOf(num.getText().toString());
        int quantity = q+1;

        num.setText(String.valueOf(quantity));

        if(v.getTag() instanceof CartItem) {
            CartItem ci = (CartItem) v.getTag();
            updateQuantity(ci, quantity);
        }
    }

    public void quantityMinus(View v) {

        Button num = (Button)((ViewGroup)v.getParent()).findViewById(R.id.quantityNumber);

        int q = Integer.valueOf(num.getText().toString());

        // A count of 0 is not decremented, so the smallest quantity sent is 0.
        if(q > 0) {
            int quantity = q - 1;

            num.setText(String.valueOf(quantity));

            if (v.getTag() instanceof CartItem) {
                CartItem ci = (CartItem) v.getTag();
                updateQuantity(ci, quantity);
            }
        }
    }

    protected void updateQuantity(CartItem ci, int quantity) {

        final DialogFragment df = DialogHelper.indeterminateDialog(null, "Updating...");
        df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");

        // Registers for the outcome of changeCartItem, which arrives in didUpdate or didFail.
        CommerceController.getInstance(getBaseContext()).addListener(this);
        CommerceController.getInstance(getBaseContext()).changeCartItem(ci, quantity);
    }

    /**
     * Dynamically create a SupportWalletFragment and add to fragment container.
     */
    private void createAndAddWalletFragment() {
        // Setup the wallet fragment
        int theme = 0;
        // The button style and the fragment options are fixed here, and the options select the
        // production wallet environment.
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(-1);
        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(theme)
                .setMode(1)
                .build();
        // The fragment is added with replace below, so running setup again leaves one wallet
        // fragment in the container.
        mWalletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);

        // Add the fragment with a fragment transaction
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.dynamic_wallet_button_fragment, mWalletFragment)
                .commit();
    }

    void initializeWalletFragment(MaskedWalletRequest maskedWalletRequest) {
        WalletFragmentInitParams.Builder startParamsBuilder =
                WalletFragmentInitParams.newBuilder()
                        .setMaskedWalletRequest(maskedWalletRequest)
                        .setMaskedWalletRequestCode(REQUEST_CODE_MASKED_WALLET);

        // Initializing with the request code makes the buy button's result come back to
        // onActivityResult as REQUEST_CODE_MASKED_WALLET.
        mWalletFragment.initialize(startParamsBuilder.build());
        mWalletFragment.updateMaskedWalletRequest(maskedWalletRequest);
        mWalletFragment.setEnabled(true);
    }

    public void didUpdate(int actionCode) {
        CommerceController.getInstance(getBaseContext()).removeListener(this);

        // After a saved address, the flow moves on to confirmation with the masked wallet and the
        // Braintree client token; any other completed action disables the buy button and reloads
        // the cart.
        if(actionCode == CommerceController.ACTION_SAVE_ADDRESS) {
            Intent intent = new Intent(this, WalletConfirmationActivity.class);
            intent.putExtra(WalletConfirmationActivity.EXTRA_MASKED_WALLET, mMaskedWallet);
            intent.putExtra(WalletConfirmationActivity.EXTRA_BRAINTREE_CLIENT_TOKEN, getFragment().getBraintreeClientToken());
            startActivityForResult(intent, FORM_ACTIVITY_RESULT);
        } else {
            mWalletFragment.setEnabled(false);
            fragment.reload();
        }
    }

    public void didFail(int actionCode, BError error) {
        // The reload drops the progress dialog and shows the cart as the server has it.
        CommerceController.getInstance(getBaseContext()).removeListener(this);
        fragment.reload();
        // A failure that carries no error object only reloads the cart.
        if(error != null) {
            DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(error);
            df.show(getSupportFragmentManager(), "ERROR_DIALOG");
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregisters in case a request is still pending when the activity is destroyed.
        CommerceController.getInstance(getBaseContext()).removeListener(this);
    }

    public void hideAndroidPayButton() {
        // CartFragment calls this when Android Pay can't be used, to hide the wallet button.
        getSupportFragmentManager()
                .beginTransaction()
                .hide(mWalletFragment)
                .commit();
    }
}

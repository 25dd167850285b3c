/*
 * Confirms a wallet payment. It reads a masked wallet and a Braintree client token from the
 * intent, shows the masked wallet in an embedded wallet fragment, and hosts a confirmation
 * fragment holding the order total and the submit button. Choosing a new masked wallet saves its
 * address through CommerceController, and the form reloads on success. Submitting requests a full
 * wallet, which is tokenized through the Braintree fragment; the card nonce is handed to the
 * confirmation fragment before its post() is called.
 */
package com.mividex.views;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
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
import com.braintreepayments.api.AndroidPay;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.AndroidPayCardNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

import java.util.LinkedHashMap;

public class WalletConfirmationActivity extends BFormActivity implements CommerceController.CommerceListener, PaymentMethodNonceCreatedListener {
	
    public static final String EXTRA_BRAINTREE_CLIENT_TOKEN = "EXTRA_BRAINTREE_CLIENT_TOKEN";
    public static final String EXTRA_MASKED_WALLET = "EXTRA_MASKED_WALLET";

    /**
     * The two request codes let onActivityResult tell a masked wallet change from a full wallet
     * result.
     */
    private static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1002;
    private static final int REQUEST_CODE_FULL_WALLET = 1003;

    
    protected static final String TAG = "WalletConfirmationActiv";
	protected static final String WALLET_CONFIRMATION_FRAGMENT_KEY = "com.mividex.views.BFormActivity.CART_FRAGMENT_KEY";
    
    private MaskedWallet mMaskedWallet;
    private String mBraintreeClientToken;
    private SupportWalletFragment mWalletFragment;
    private BraintreeFragment mBrainTreeFragment;
	
    @Override
    protected int getContentView()
    {
    	return R.layout.frag_wallet_confirmation;
    }
    

    /**
     * Both extras are read before setupFragment(), because the wallet fragment is initialised from
     * mMaskedWallet. If the token is rejected, mBrainTreeFragment stays null, and a later full
     * wallet result shows a toast instead of being tokenized.
     */
    @Override
    protected void setup() {
            url = ApiHelper.getUrl(ApiHelper.WALLET_CONFIRMATION_URL_TOKEN);

            mMaskedWallet = getIntent().getParcelableExtra(EXTRA_MASKED_WALLET);
            mBraintreeClientToken = getIntent().getStringExtra(EXTRA_BRAINTREE_CLIENT_TOKEN);
            try {
				mBrainTreeFragment = BraintreeFragment.newInstance(this, mBraintreeClientToken);
			} catch (InvalidArgumentException e) {
				Log.d(TAG, "Invalid Authorization Token: " + mBraintreeClientToken);
			}
            setupFragment();
    }
    
	/**
	 * Reuses the confirmation fragment found by tag or adds a new one, then gives it the total
	 * container and the text1 button from the form's primary button row. A new wallet fragment is
	 * created each time and replaces whatever fills its container.
	 */
	@Override
	protected void setupFragment() {
    	// Create Fragment
    	fragment = (WalletConfirmationFragment) getSupportFragmentManager().findFragmentByTag(WALLET_CONFIRMATION_FRAGMENT_KEY);
    	
        // Setup Fragment
        if( fragment == null )
        {
        	fragment = (WalletConfirmationFragment) Fragment.instantiate(this, WalletConfirmationFragment.class.getName(), null );
            getSupportFragmentManager().beginTransaction().add( R.id.fragment_container, fragment, WALLET_CONFIRMATION_FRAGMENT_KEY).commit();
        }
		
        // Total Container
        getFragment().mOrderTotalContainer = (RelativeLayout) findViewById( R.id.order_total_container );
        
        // Primary Button
        LinearLayout primaryButtonContainer = (LinearLayout) findViewById( R.id.row_form_primary_button );
        getFragment().mPrimaryButton = (Button) primaryButtonContainer.findViewById( android.R.id.text1 );

        createAndAddWalletFragment();
	}
	
	protected WalletConfirmationFragment getFragment()
	{
		return (WalletConfirmationFragment) fragment;
	}
	
	protected MaskedWallet getMaskedWallet()
	{
		return mMaskedWallet;
	}
	
	protected SupportWalletFragment getWalletFragment()
	{
		return mWalletFragment;
	}
	
    /**
     * Initialising with the masked wallet and REQUEST_CODE_CHANGE_MASKED_WALLET makes a wallet
     * change made in this fragment come back through onActivityResult with that code.
     */
    void createAndAddWalletFragment() {
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setMaskedWalletDetailsBackgroundColor(getResources().getColor(R.color.LightBackground))
                .setMaskedWalletDetailsTextAppearance(R.style.WalletFragmentDetailsTextAppearance)
                .setMaskedWalletDetailsHeaderTextAppearance(R.style.WalletFragmentDetailsHeaderTextAppearance)
                .setMaskedWalletDetailsLogoImageType(3);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                    .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                    .setFragmentStyle(walletFragmentStyle)
                    .setTheme(0)
                    .setMode(2)
                    .build();
        mWalletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);

        // Now initialize the Wallet Fragment
        WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()         
                .setMaskedWallet(mMaskedWallet)
                .setMaskedWalletRequestCode(REQUEST_CODE_CHANGE_MASKED_WALLET);
        
        mWalletFragment.initialize(startParamsBuilder.build());

        // Add the Wallet Fragment onto the page
        getSupportFragmentManager().beginTransaction().replace(R.id.dynamic_wallet_masked_wallet_fragment, mWalletFragment).commit();
    }
    
    /**
     * Each branch acts only on RESULT_OK with the expected extra present; any other result is
     * dropped without feedback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CHANGE_MASKED_WALLET) {
            // Handle selection of a new Wallet.
            if (resultCode == Activity.RESULT_OK) {
        	    if (data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
                mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);

                // The new masked wallet replaces the stored one before its address is saved, so a
                // later submit uses its transaction id.
                saveWalletAddress(mMaskedWallet);
        	    }
            }
        
        } else if (requestCode == REQUEST_CODE_FULL_WALLET) {
            // Handle resolution of a Full Wallet.
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
                        FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                        
                        // The full wallet reaches the confirmation fragment first; tokenizing then
                        // reports back through onPaymentMethodNonceCreated.
                        getFragment().setFullWallet(fullWallet);
                        if( mBrainTreeFragment != null )
                        {
                        	AndroidPay.tokenize( mBrainTreeFragment, fullWallet );
                        }
                        else
                        {
                        	Toast.makeText(this, "An unexpected error occurred. Unable to continue with Android Pay", Toast.LENGTH_LONG).show();
                        }
                }
            }
        }
    }

	/**
	 * Only Android Pay card nonces are used; any other nonce type is ignored and nothing is
	 * posted.
	 */
	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
		if( paymentMethodNonce instanceof AndroidPayCardNonce ) {
			AndroidPayCardNonce card = (AndroidPayCardNonce) paymentMethodNonce;
			getFragment().setPaymentMethodNonce( card.getNonce() );
			getFragment().post();
		}      
	}
    
	
    /**
     * Shows a dialog tagged INDETERMINATE_DIALOG, registers this activity as a commerce listener
     * before the request is sent, then posts the address body built from the masked wallet.
     * didUpdate and didFail each unregister the listener.
     */
    protected void saveWalletAddress(MaskedWallet maskedWallet)
    {
    	// Dialog
    	DialogFragment df = DialogHelper.indeterminateDialog( null, "Updating..." );
    	df.show( getSupportFragmentManager(), "INDETERMINATE_DIALOG" );
    	
    	// Params
    	LinkedHashMap<String, String> postBody = WalletHelper.getSaveAddressPostBody( maskedWallet );
    	
    	// Post
    	CommerceController.getInstance(getBaseContext()).addListener(this);
    	CommerceController.getInstance(getBaseContext()).saveAddress(postBody);
    }

	/**
	 * The request reuses the masked wallet's transaction id and the cart built by the confirmation
	 * fragment; the result returns to onActivityResult under REQUEST_CODE_FULL_WALLET.
	 */
	@Override
	public void onSubmitButton(View v) {
        // Request Full Wallet details.
        FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                .setGoogleTransactionId(mMaskedWallet.getGoogleTransactionId())
                .setCart(getFragment().buildWalletCart())
                .build();

        Wallet.Payments.loadFullWallet(getFragment().mGoogleApiClient, fullWalletRequest,
                REQUEST_CODE_FULL_WALLET);
		
	}

	// CommerceListener
	
		@Override
		public void didUpdate( int actionCode )
		{			
			// Stop listening
	    	CommerceController.getInstance(getBaseContext()).removeListener( this );
	    	
	    	// Only a saved address triggers a reload; other action codes do nothing beyond
	    	// unregistering.
	    	switch( actionCode )
			{
			case CommerceController.ACTION_SAVE_ADDRESS: fragment.reload();
				break;
			}
		}
		
		@Override
		public void didFail( int actionCode, BError error )
		{
			// Stop listening and drop the progress dialog
	    	CommerceController.getInstance(getBaseContext()).removeListener( this );
			// The dialog is found by the tag used in saveWalletAddress, so nothing is removed if
			// it is not present.
			if( getSupportFragmentManager().findFragmentByTag( "INDETERMINATE_DIALOG" ) != null )
			{
				getSupportFragmentManager().beginTransaction().remove( getSupportFragmentManager().findFragmentByTag( "INDETERMINATE_DIALOG" ) ).commit();
			}

			// Check
			if( error != null )
			{
				// Without a BError the dialog simply closes and no message is shown.
				DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor( error );
				df.show( getSupportFragmentManager(), "ERROR_DIALOG" );
			}
		}
}

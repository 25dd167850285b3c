/*
 * Shows one product or single variant: the object comes from the intent or a saved state, or is
 * loaded through a background loader from a URL built from the intent, and setup then fills the
 * gallery, title, ratings, price, detail sections and reviews. The current object is kept in
 * mVariant and copied into mApiObject, which the buying code reads. Buying starts in onBuy, which
 * opens an add-to-cart dialog. The shade picker and the quantity dialog write selectedVariant and
 * quantity, and onAddToCart sends them to CommerceController, whose didUpdate or didFail callback
 * closes the progress dialog and drops the listener. Menu icons show counts drawn onto them and
 * open likes, sharing, related items and reviews.
 */
package com.mividex.views;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.CommerceController;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.helpers.ActionHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DialogHelper;
import com.mividex.helpers.DrawHelper;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.Offer;
import com.mividex.models.Product;
import com.mividex.models.Review;
import com.mividex.models.Variant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as its own commerce listener and as the click listener for the add-review label wired up in
 * setup.
 */
public class ProductActivity extends BDetailFragmentActivity implements CommerceController.CommerceListener, View.OnClickListener{

    /**
     * Bundle key for saving the whole loaded object, so a recreated activity can call setup
     * without a new request.
     */
    private static final String SAVE_PRODUCT = "com.mividex.views.ProductActivity.SAVE_PRODUCT";
    private static final String TAG = "ProductActivity";

    /**
     * A review form must return this result code for onActivityResult to open the reviews list;
     * REVIEW_RESULT is the request code used when starting that form.
     */
    public static final int POSTED_RESULT_CODE = 451;
    public static final int REVIEW_RESULT = 332;

	/**
	 * ADD_TO_CART_DIALOG is also looked up by onAddToCart, which closes the add-to-cart dialog
	 * before the request starts.
	 */
	public static final String QUANTITY_DIALOG = "QUANTITY_DIALOG";
	public static final String ADD_TO_CART_DIALOG = "ADD_TO_CART_DIALOG";

	BImageGallery mImageGallery;
	TextView mAddReviewView;
	LinearLayout mBuyRow;
	TextView mPriceLabel;
	Button mBuyNowButton;
    TextView mDescriptionTitle;
    TextView mDescription;
    ImageView mImageView;

	RatingsView mRatingsView;
	TextView mTitleView;
    TextView mIngredientsTitle;
    TextView mIngredients;
    TextView mShippingTitle;
    TextView mShipping;
    RelativeLayout mShadesContainer;
    TextView mShadesCount;
    String mUrlString;
    Variant mVariant;

    /**
     * Created lazily by onBuy and reused afterwards; the quantity listener and the shade result
     * write into its views, so both expect onBuy to have run first.
     */
    protected AddToCartView addToCartView;

    /**
     * Starts at 1 and is kept between purchases; selectedVariant is null until a shade is picked
     * and is cleared after each add-to-cart.
     */
    int quantity = 1;
    Variant selectedVariant;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SETUP) {
                setup();
            }
        }
    };

    protected static final int MSG_SETUP = 0;

    protected DialogInterface.OnClickListener quantityListener;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_product);

		mImageGallery = (BImageGallery) findViewById(R.id.productGallery);
		mAddReviewView = (TextView) findViewById(R.id.addReview);
		mBuyRow = (LinearLayout) findViewById(R.id.buyNow);
		mPriceLabel = (TextView) findViewById(R.id.price);
		mBuyNowButton = (Button) findViewById(R.id.buyNowButton);
		mRatingsView = (RatingsView) findViewById(R.id.ratingsView);
		mTitleView = (TextView) findViewById(R.id.productName);
		mShadesContainer = (RelativeLayout) findViewById(R.id.shadesContainer);
		mShadesCount = (TextView) findViewById(R.id.shadesCount);
        mShipping = (TextView) findViewById(R.id.shipping);
        mIngredients = (TextView) findViewById(R.id.ingredients);
        mShippingTitle = (TextView) findViewById(R.id.shippingTitle);
        mIngredientsTitle = (TextView) findViewById(R.id.ingredientsTitle);
        mDescription = (TextView) findViewById(R.id.description);
        mDescriptionTitle = (TextView) findViewById(R.id.descriptionTitle);

        // The dialog reports a zero-based position, so the third row (which = 2) gives a quantity
        // of 3.
        quantityListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which) {
				quantity = which + 1;
				addToCartView.mQuantity.setText("Quantity: " + quantity);
			}
		};

        // A saved object skips the network; otherwise getProduct reads the intent and starts the
        // loader.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable(SAVE_PRODUCT) != null) {
                mVariant = (Variant) savedInstanceState.getSerializable(SAVE_PRODUCT);
                setup();
            } else {
                getProduct();
            }
        } else {
			getProduct();
		}
        // While loading, mVariant is still null here unless the intent carried the object; setup
        // assigns mApiObject again once data arrives.
        mApiObject = mVariant;
	}

	/**
	 * Opens a picker limited to variants that have an offer, and asks for the chosen one back
	 * under request code PASS_BACK_SELECTION_RESULT.
	 */
	public void onShade(View v) {
		if (mVariant instanceof Product &&
				mVariant != null &&
                ((Product)mVariant).variants != null) {
			ArrayList<Variant> buyables = buyableVariants(((Product)mVariant).variants, ((Product)mVariant).offers);
			if (buyables != null) {
                Intent i = new Intent(this, BLocalListFragmentActivity.class);
                i.putExtra(BLocalListFragmentActivity.PASS_BACK_SELECTION_KEY, true);
                i.putExtra(BLocalListFragmentActivity.LIST_ITEMS_KEY, buyables);
                startActivityForResult(i, BLocalListFragmentActivity.PASS_BACK_SELECTION_RESULT);
			}
		}
	}

	/**
	 * Keeps the variants whose ciphered_id is a key of offers, in variant order; an empty outcome
	 * becomes null, and onShade then opens nothing.
	 */
	protected ArrayList<Variant> buyableVariants(ArrayList<Variant> variants, LinkedHashMap<String,Offer> offers) {
		ArrayList<Variant> result = new ArrayList<Variant>();
		for (Variant v : variants) {
			if (offers.containsKey(v.ciphered_id)) {
				result.add(v);
			}
		}
		if (result.size() <= 0) {
			result = null;
		}
		return result;
	}

	/**
	 * With no variant chosen, returns the first non-null offer in the map's insertion order; with
	 * a variant, returns its offer by ciphered_id, or null when it has none.
	 */
	protected Offer offerForVariant (Variant v, LinkedHashMap<String,Offer> offers) {
		if (v == null) {
			for (String key : offers.keySet()) {
				if (offers.get(key) != null) {
					return offers.get(key);
				}
			}
		} else {
			if (offers.containsKey(v.ciphered_id)) {
				return offers.get(v.ciphered_id);
			}
		}
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// A review posted from the form started in onClick leads straight to the reviews list.
		if (requestCode == REVIEW_RESULT && resultCode == POSTED_RESULT_CODE) {
			startActivity(ActionHelper.showReviews(mVariant));
		} else if (requestCode == BLocalListFragmentActivity.PASS_BACK_SELECTION_RESULT
				&& resultCode == BLocalListFragmentActivity.PASS_BACK_SELECTION_RESULT
				&& data != null){
			Variant v = (Variant)data.getSerializableExtra(BLocalListFragmentActivity.PASS_BACK_SELECTION_KEY);
            selectedVariant = v;
			addToCartView.mShade.setText("Shade: " + v.name);
			// Add to cart stays disabled until a shade is chosen, unless the product has no shade to
			// choose (at most one variant).
			boolean canAddToCart = (selectedVariant != null || ((Product)mVariant).variants == null || ((Product)mVariant).variants.size() <= 1);
			addToCartView.mAddToCart.setEnabled(canAddToCart);
		}
	}

	/**
	 * The chosen row arrives in quantityListener, which updates quantity and the add-to-cart view.
	 */
	public void onQuantity(View v) {
		DialogFragment df = DialogHelper.quantityDialogFor(quantityListener);
		df.show(getSupportFragmentManager(), QUANTITY_DIALOG);
	}

    public void onAddToCart(View v) {
        /* Place an indeterminate dialog in place */
        try {
			// Closes the add-to-cart dialog first; the state-loss commit and the catch keep a
			// failure here from stopping the purchase.
			if (getSupportFragmentManager().findFragmentByTag(ADD_TO_CART_DIALOG) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentByTag(ADD_TO_CART_DIALOG))
						.commitAllowingStateLoss();
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
		// Only signed-in users have a cart.
		if (!LoginController.getInstance(getBaseContext()).isLoggedIn()) {
			startActivity(new Intent(this, UserPanelActivity.class));
			return;
		}
		try {
			// Shown under the tag INDETERMINATE_DIALOG, which didUpdate and didFail look up to
			// remove it.
			DialogFragment df = DialogHelper.indeterminateDialog("Mividex", "Adding...");
			df.show(getSupportFragmentManager(), "INDETERMINATE_DIALOG");
		} catch (Exception e) {
			e.printStackTrace();
		}

        CommerceController cc = CommerceController.getInstance(getBaseContext());
        // The listener is registered before the request so that didUpdate or didFail reach this
        // activity. It is removed in didUpdate, in didFail and in onDestroy.
        cc.addListener(this);

		// For a product, a null selectedVariant falls back to the first available offer; a plain
		// variant uses its own offer.
		if (mApiObject instanceof Product) {
			if (offerForVariant(selectedVariant, ((Product)mApiObject).offers) != null) {
				cc.addToCart(offerForVariant(selectedVariant, ((Product)mApiObject).offers), quantity);
			} else {
				// No request goes out, so the progress dialog (still pending) and the listener go now.
				getSupportFragmentManager().executePendingTransactions();
				didFail(CommerceController.ACTION_ADD_TO_CART, null);
			}
		} else {
			cc.addToCart(((Variant)mApiObject).offer, quantity);
		}
		// The shade choice is reset right after sending, while quantity is kept for the next
		// purchase.
		selectedVariant = null;
		addToCartView.mShade.setText(R.string.select_shade);
    }

    /**
     * Source order is a Variant object carried by the intent, then a full-name extra used as the
     * URL, then the last path segment of the intent's data URI. For example, a URI ending in
     * /products/blue-lip becomes the URL prefix plus product/id-string/blue-lip, with mQuery
     * appended when set.
     */
    protected void getProduct() {
        if (getIntent() != null) {
            if (ApiHelper.getObject(getIntent()) != null &&
                    ApiHelper.getObject(getIntent()) instanceof Variant) {
                mVariant = (Variant) ApiHelper.getObject(getIntent());
            } else {
                if (getIntent().getStringExtra(Variant.FULL_NAME_KEY) != null) {
                    mUrlString = getIntent().getStringExtra(Variant.FULL_NAME_KEY);
                } else if (getIntent().getData() != null) {
                    List<String> pathSegments = getIntent().getData().getPathSegments();
                    String productName = pathSegments.get(pathSegments.size() - 1);
                    mUrlString = ApiHelper.getUrlPrefix() + "product/id-string/" + productName;
                    if (mQuery != null) {
                        mUrlString += mQuery;
                    }
                }
            }
            // The loader starts in every case, which also refreshes an object taken from the
            // intent; with neither an object nor a URL, it returns null.
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_product, menu);
		mMenu = menu;
        hackMenu();
		return true;
	}

    /**
     * Adjusts the count drawn on the heart from the state before super.toggleLike runs: with
     * localLiked false and 10 likes, the count becomes 11.
     */
    @Override
    protected void toggleLike() {
        if (localLiked) {
            mVariant.likes_count -= 1;
        } else {
            mVariant.likes_count += 1;
        }
        super.toggleLike();
    }

	/**
	 * Does nothing until both the menu and the object exist; onCreateOptionsMenu calls it once the
	 * menu is built.
	 */
	@Override
	public void hackMenu() {

		if (mMenu == null || mVariant == null) return;
		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem item = mMenu.getItem(i);
            // Default icon; each case replaces it, and the heart uses the selected image when
            // liked.
            int id = R.drawable.stat_heart;
			Drawable d = null;
			switch (item.getItemId()) {
				case R.id.fav:
                    if (localLiked) {
                        id = R.drawable.stat_heart_selected;
                    }
					d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mVariant.likes_count));
					item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
					// Disabled items are drawn at half opacity, 128 of 255.
					d.setAlpha(item.isEnabled()?255: 128);
					item.setIcon(d);
					break;

				case R.id.share:
					id  = R.drawable.stat_share;
					d = DrawHelper.writeOnDrawable(this, id, getResources().getString(R.string.share));
					item.setEnabled(LoginController.getInstance(getBaseContext()).isLoggedIn());
					d.setAlpha(item.isEnabled()?255: 128);
					item.setIcon(d);
					break;

				case R.id.rproduct:
					id  = R.drawable.stat_rproduct;
					item.setIcon(DrawHelper.writeOnDrawable(this, id, getResources().getString(R.string.related)));
					break;

				case R.id.rphotos:
					id  = R.drawable.stat_rphotos;
					d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mVariant.photos_count));
					// Photos and reviews can only be opened when their count is nonzero.
					item.setEnabled(mVariant.photos_count != 0);
					d.setAlpha(item.isEnabled()?255: 128);
					item.setIcon(d);
					break;

				case R.id.review:
					id  = R.drawable.stat_reviews;
					d = DrawHelper.writeOnDrawable(this, id, String.valueOf(mVariant.reviews_count));
					item.setEnabled(mVariant.reviews_count != 0);
					d.setAlpha(item.isEnabled()?255: 128);
					item.setIcon(d);
                    break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		switch (item.getItemId()) {
			case R.id.fav:
				PostController pc = PostController.getInstance(getBaseContext());
				// PostController sends the change while the local toggleLike updates the count and
				// liked state.
				pc.toggleLike(mVariant);
                toggleLike();
				return true;

			case R.id.share:
				// Sharing opens a fragment and leaves i null, so the method returns false for this
				// item.
				ActionHelper.showSharing(getSupportFragmentManager(), mVariant, sharingListener);
				break;

			case R.id.rproduct:
				i = ActionHelper.showRelatedProducts(mVariant);
				break;

			case R.id.rphotos:
				i = ActionHelper.showRelatedPhotos(mVariant);
				break;

			case R.id.review:
				i = ActionHelper.showReviews(mVariant);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		if (i != null) {
			startActivity(i);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Runs from onCreate with a saved object and through the handler after each load.
	 */
	protected void setup() {
		if (mVariant != null) {
            mApiObject = mVariant;
			// A variant with an offer, or (below) a product with an offers map, shows the buy row
			// and detail sections; otherwise they keep their layout state.
			if (mVariant.offer != null) {
				setBuyable(true);
			}
            logView();
			ApiHelper.setActionBarTitles(getSupportActionBar(), mVariant);
            // The shades row appears only for a product with at least one variant and shows the
            // count, for example " 4" for four variants.
            if (mVariant instanceof Product && ((Product)mVariant).variants != null && !((Product)mVariant).variants.isEmpty()) {
                mShadesContainer.setVisibility(View.VISIBLE);
                mShadesCount.setText(" " +((Product)mVariant).variants.size());
            }
            if (mVariant.is_liked) {
                setLiked();
            } else {
                setUnliked();
            }
			mImageGallery.setImages(mVariant.images);
			if (mAddReviewView != null) {
				mAddReviewView.setText(R.string.add_a_review);
				mAddReviewView.setOnClickListener(this);
			}
			// A product uses its full name; a single variant's title is built from the brand,
			// product and variant names.
			if (mVariant instanceof Product) mTitleView.setText(mVariant.full_name);
			else mTitleView.setText(mVariant.brand_name + " " + mVariant.product_name + " " + mVariant.name);
			mRatingsView.setVisibility(View.VISIBLE);
			mRatingsView.setRating(mVariant.rating);
			mRatingsView.setNumberOfReviews(mVariant.reviews_count);

			if (mVariant instanceof Product) {
				Product p = (Product) mVariant;
				if (p.offers != null) {
					setBuyable(true);
				}
				mRatingsView.setReviewsDistribution(p.rating_distribution);
			}

            if (mVariant.reviews != null && !mVariant.reviews.isEmpty()) {
                for (Review r : mVariant.reviews) {
                    appendReview(r);
                }
            }
		}
	}

    /**
     * The price comes from the product itself or, for a variant, from its offer, whose in_stock
     * flag switches the buy button between buy and sold out. Each detail section is shown only
     * when its text is non-null; false hides the buy row and all detail sections.
     */
    protected void setBuyable(boolean buyable) {
        if (buyable) {
            if (mApiObject instanceof Product) {
                mPriceLabel.setText(((Product)mApiObject).price);
            } else if (mApiObject instanceof Variant){
                Variant v = (Variant)mApiObject;
                mPriceLabel.setText(v.offer.price);
                if (!v.offer.in_stock) {
                    mBuyNowButton.setEnabled(false);
                    mBuyNowButton.setText(R.string.sold_out);
                } else {
                    mBuyNowButton.setEnabled(true);
                    mBuyNowButton.setText(R.string.buy_now);
                }
            }
            if (((Variant)mApiObject).ingredients != null) {
                mIngredients.setText(((Variant)mApiObject).ingredients);
                mIngredientsTitle.setVisibility(View.VISIBLE);
                mIngredients.setVisibility(View.VISIBLE);
            }
            if (((Variant)mApiObject).shipping_restrictions != null) {
                mShipping.setText(((Variant)mApiObject).shipping_restrictions);
                mShippingTitle.setVisibility(View.VISIBLE);
                mShipping.setVisibility(View.VISIBLE);
            }
            if (((Variant)mApiObject).description != null) {
                mDescription.setText(((Variant)mApiObject).description);
                mDescriptionTitle.setVisibility(View.VISIBLE);
                mDescription.setVisibility(View.VISIBLE);
            }
            mBuyRow.setVisibility(View.VISIBLE);
        } else {
            mBuyRow.setVisibility(View.GONE);
            mIngredientsTitle.setVisibility(View.GONE);
            mIngredients.setVisibility(View.GONE);
            mShippingTitle.setVisibility(View.GONE);
            mShipping.setVisibility(View.GONE);
            mDescriptionTitle.setVisibility(View.GONE);
            mDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one review row from ApiHelper.getView and adds it to the reviews layout, so each call
     * appends below earlier rows.
     */
    protected void appendReview(Review r) {
		ViewGroup layout = (ViewGroup) findViewById(R.id.reviewsLayout);
		View v = ApiHelper.getView(getBaseContext(), layout, r);
		ImageView i = (ImageView) v.findViewById(R.id.image);
		UserByLine u = (UserByLine) v.findViewById(R.id.byline);
        TextView name = (TextView) v.findViewById(R.id.titleText);
        TextView desc = (TextView) v.findViewById(R.id.detailText);
        TextView shortText = (TextView) v.findViewById(R.id.shortText);
        LinearLayout var = (LinearLayout) v.findViewById(R.id.variant);
        StarsView starsView = (StarsView) v.findViewById(R.id.starsRating);
        ViewGroup extra = (ViewGroup) v.findViewById(R.id.extra);
        if (r.variant != null) {
        	var.setVisibility(View.VISIBLE);
        	TextView varLabel = (TextView) var.findViewById(R.id.variantLabel);
        	ImageView varThumb = (ImageView) var.findViewById(R.id.variantThumb);
        	varLabel.setText(r.variant.name);
        	ApiHelper.setUrlForImageView(r.variant.image.mediumbox_url, varThumb);
        } else {
        	var.setVisibility(View.GONE);
        }
        // Short text is shown only when it is longer than one character.
        if (r.short_text != null && r.short_text.length() > 1) {
            shortText.setText(r.short_text);
            shortText.setVisibility(View.VISIBLE);
        } else {
            shortText.setVisibility(View.GONE);
        }
		// Extra content is added only for reviews with an image, and only when the row has the
		// extra container.
		if (r.image != null && extra != null) {
			ApiHelper.getExtra(getBaseContext(), extra, r);
		} 
        // The row's own image view is always hidden; the author is shown through the byline.
        i.setVisibility(View.GONE);
        u.setUser(r.user);
        if (ApiHelper.getAction(r) != null) {
            u.setText(ApiHelper.getAction(r));
        }
        name.setText(" ");
        desc.setText(r.text.trim());
        starsView.setRating(Float.valueOf(r.rating));
		
		layout.addView(v);
	}

	public void onRatingsClick(View v) {
		Intent i = ActionHelper.showReviews(mVariant);
		startActivity(i);
	}

	/**
	 * Lists every variant for browsing without asking for a selection back, unlike onShade, which
	 * lists only buyable ones.
	 */
	public void onShadesClick(View v) {
		if (mVariant instanceof Product &&
				mVariant != null &&
                ((Product)mVariant).variants != null) {
			Intent i = new Intent(this, BLocalListFragmentActivity.class);
			i.putExtra(BLocalListFragmentActivity.LIST_ITEMS_KEY, ((Product)mVariant).variants);
			startActivity(i);
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an object with reviews is saved; otherwise a recreated activity reloads through
        // getProduct.
        if (mVariant != null && mVariant.reviews != null) {
            outState.putSerializable(SAVE_PRODUCT, mVariant);
        }
    }

	@Override
	public Loader<ApiObject> onCreateLoader(int id, Bundle args) {
		BAsyncTaskLoader<ApiObject> loader = new BAsyncTaskLoader<ApiObject>(this) {

			@Override
			public ApiObject loadInBackground() {
				ArrayList<ApiObject> results = new ArrayList<ApiObject>();
				ApiController api = new ApiController(getBaseContext());
				ArrayList<ApiObject> apiObjects = null;
				String url = null;
                // Prefers the known object's own URL with mQuery, so an object from the intent is
                // refreshed; otherwise uses the URL set by getProduct.
                if (mVariant != null) {
                    url = ApiHelper.urlStringForItem(mVariant, mQuery);
                } else if (mUrlString != null) {
					url = mUrlString;
				}
				if (url != null) {
					apiObjects = api.parse(api.dataFor(url, null, null));
				}
				ApiObject single = null;
				if (apiObjects != null && !apiObjects.isEmpty()) {
					results.addAll(apiObjects);
				}
				// Only a response of exactly one Variant counts as the result; zero or several
				// objects return null.
				if (!results.isEmpty() && results.size() == 1 && results.get(0) instanceof Variant) {
					single = results.get(0);
				}
                // The API error is copied to the loader's error field whatever the result.
                error = api.error;
				return single;
			}
		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ApiObject> loader, ApiObject result) {
		super.onLoadFinished(loader, result);
		// A null result keeps the object passed in the intent, if any; without one setup() does
		// nothing.
		if (result != null) {
			mVariant = (Variant)result;
		}
		handler.sendEmptyMessage(MSG_SETUP);
	}

	@Override
	public void onLoaderReset(Loader<ApiObject> loader) {
	}

	/**
	 * One AddToCartView is reused across openings, so the shade label and quantity shown persist
	 * between dialogs.
	 */
	public void onBuy(View v) {
		if (addToCartView == null) {
			addToCartView = new AddToCartView(this, mVariant);
		}
		addToCartView.mQuantity.setText("Quantity: " + quantity);
		if (mVariant instanceof Product) {
			// For a product with two or more variants, adding stays disabled until a shade is
			// picked; three variants and no selection leave the button disabled.
			boolean canAddToCart = (selectedVariant != null || ((Product)mVariant).variants == null || ((Product)mVariant).variants.size() <= 1);
			addToCartView.mAddToCart.setEnabled(canAddToCart);
		}
		DialogFragment df = DialogHelper.customViewDialogFor(addToCartView);
		df.show(getSupportFragmentManager(), ADD_TO_CART_DIALOG);
	}

	/**
	 * Success closes the progress dialog, unregisters the listener and opens the cart.
	 */
	@Override
	public void didUpdate(int actionCode) {
		/* Remove the dialog */
		if (getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG") != null) {
			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG")).commit();
		}
        CommerceController.getInstance(getBaseContext()).removeListener(this);
        Intent i = new Intent(this, CartActivity.class);
        startActivity(i);
	}

	/**
	 * A null error, as sent when no offer matched, closes the dialog without showing an error
	 * message.
	 */
	@Override
	public void didFail(int actionCode, BError error) {
		if (getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG") != null) {
			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG")).commit();
		}
		CommerceController.getInstance(getBaseContext()).removeListener(this);
		if (error != null) {
			DialogFragment df = ErrorController.getInstance(getBaseContext()).errorDialogFragmentFor(error);
			df.show(getSupportFragmentManager(), "ERROR_DIALOG");
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommerceController.getInstance(getBaseContext()).removeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the add-review label opens the form, and only when a form URL exists; its result
        // returns through onActivityResult under REVIEW_RESULT.
        if (v.equals(mAddReviewView) && ApiHelper.urlStringForAddReview(mVariant) != null) {
            Intent i = new Intent(this, PostActivity.class);
            Bundle b = new Bundle();
            b.putString(BFormActivity.FORM_URL, ApiHelper.urlStringForAddReview(mVariant));
            i.putExtras(b);
            startActivityForResult(i, REVIEW_RESULT);
        }
    }

}

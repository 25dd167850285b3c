/*
 * A FrameLayout that inflates the add_to_cart layout and exposes its shade, quantity and
 * add-to-cart buttons to the caller. The shade button is made visible only for a Product that has
 * at least one offer and more than one variant. Otherwise the button keeps whatever visibility the
 * layout gives it.
 */
package com.mividex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mividex.R;
import com.mividex.models.Product;
import com.mividex.models.Variant;

public class AddToCartView extends FrameLayout {
  protected static final String TAG = null;
  public Button mAddToCart, mShade, mQuantity;
  /**
   * Field initializers run after super(context), so getContext() already returns the constructor's
   * context here.
   */
  private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  public Variant variant;
		
  public AddToCartView(Context context, Variant variant) {
    super(context);
    // Inflated with no parent and attached at the end through addView. Until then, the find calls
    // search only the new view tree.
    View v = inflater.inflate(R.layout.add_to_cart, null);
    this.variant = variant;
    mShade = (Button) v.findViewById(R.id.shade);
    mQuantity = (Button) v.findViewById(R.id.quantity);
    mAddToCart = (Button) v.findViewById(R.id.add_to_cart);
    if (variant instanceof Product) {
      Product p = (Product) variant;
      // For example, a product with 1 offer and 2 variants shows the shade picker, and 1 offer
      // with 1 variant does not.
      if (p.offers != null && p.offers.size() >= 1 && p.variants.size() > 1) {
        mShade.setVisibility(VISIBLE);
      }
    }
    addView(v);
  }
  
}

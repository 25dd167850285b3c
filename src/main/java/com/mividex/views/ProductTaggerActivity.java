/*
 * Lets the user assemble a list of tagged products and hand it back to the caller. setupList puts
 * a list fragment in place, and onAttachedToWindow seeds it with items passed in the launching
 * intent. The add-products menu item opens SearchActivity, and onActivityResult merges the
 * returned items into the list without repeating ones already shown. The post menu item returns
 * the fragment's whole list as the result. Every step goes through the inherited fragment field
 * cast to BIFragment, so setupList in onCreate must run before the other methods touch it.
 */
package com.mividex.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;

import java.util.ArrayList;

public class ProductTaggerActivity extends BFragmentActivity {
    private static final String TAG = "ProductTaggerActivity";
    public static final String TAGGED_ITEMS = "TAGGED_ITEMS";
    public static final int TAGGED_RESULT = 5212;

    /**
     * The content view must be set before setupList, because the fragment is added to
     * R.id.fragment_container inside that layout.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_product_tagger);
        getSupportActionBar().setTitle("Tag Products");
        setupList();
    }


    /**
     * Runs after onCreate, so the fragment from setupList exists; an extra that is not an
     * ArrayList is ignored.
     */
    public void onAttachedToWindow () {
        super.onAttachedToWindow();
        if  (getIntent().getSerializableExtra(TAGGED_ITEMS) != null) {
            if (getIntent().getSerializableExtra(TAGGED_ITEMS) instanceof ArrayList)
                ((BIFragment) fragment).addItems((ArrayList<ApiObject>) getIntent().getSerializableExtra(TAGGED_ITEMS));
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product_tagger, menu);

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the search request is handled. A search that finishes without setting a result
        // comes back with null data and adds nothing.
        switch(requestCode) {
            case SearchActivity.TAGGED_RESULT:
                if (data != null && data.getSerializableExtra(SearchActivity.TAGGED_ITEMS) != null) {
                    ArrayList<ApiObject> taggedItems = (ArrayList<ApiObject>) data.getSerializableExtra(SearchActivity.TAGGED_ITEMS);

                    ArrayList<ApiObject> newItems = new ArrayList<ApiObject>();

                    // Deselect the returned items and keep only those not already tagged
                    for (ApiObject taggedItem : taggedItems) {
                        // Returned items come back selected, so the flag is cleared before adding.
                        // Items are matched by ciphered_id, because they come back deserialized. It
                        // drops items already listed, but not repeats within the returned list itself.
                        taggedItem.is_selected = false;
                        // Example: the list holds ids A and B and the search returns A and C; A
                        // sets listed to true and is dropped, while C is appended.
                        boolean listed = false;
                        for (ApiObject item : ((BIFragment) fragment).getItems()) {
                            listed |= taggedItem.ciphered_id.equals(item.ciphered_id);
                        }
                        if (!listed) {
                            newItems.add(taggedItem);
                        }
                    }
                    ((BIFragment) fragment).addItems(newItems);

                }


                break;

        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldExecuteDefault = false;
        Intent i;


        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.post:

                i = new Intent();
                // The full list, not just a selection, is returned with
                // PostActivity.ACTIVITY_TAG_PRODUCTS as the result code.
                i.putExtra(TAGGED_ITEMS, ((BIFragment) fragment).getItems());
                setResult(PostActivity.ACTIVITY_TAG_PRODUCTS, i);
                finish();
                break;

            case R.id.addProducts:

                // SearchActivity gets no QUERY_KEY here, so it opens with its search bar and
                // tagging turned on; its selection returns through onActivityResult under
                // SearchActivity.TAGGED_RESULT.
                i = new Intent(this, SearchActivity.class);
                Bundle extras = new Bundle();
                extras.putString(SearchActivity.TYPE_KEY, "product");
                extras.putString(SearchActivity.BASE_URL_KEY, ApiHelper.getUrl("product"));

                i.putExtras(extras);

                startActivityForResult(i, SearchActivity.TAGGED_RESULT);

                // Returns false directly, bypassing the shouldExecuteDefault check below; home and
                // post return true, and unknown items go to the superclass.
                return false;

            default:

                shouldExecuteDefault = true;
                break;
        }

        if (!shouldExecuteDefault) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    public void setupList()
    {

        // Looking the fragment up by tag reuses one the fragment manager already holds, so it is
        // not added a second time. A new one is created without arguments, while a reused one gets
        // its URL from getUrl and is attached.
        fragment = this.getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_KEY);


        if (fragment == null)
        {
            fragment = Fragment.instantiate(this, BListFragment.class.getName(), null) ;

            this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,fragment, LIST_FRAGMENT_KEY).commit();
        }


        else
        {
            ((BIFragment) fragment).setUrl(getUrl());
            this.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        }

    }
}

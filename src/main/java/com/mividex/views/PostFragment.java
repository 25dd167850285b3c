/*
 * Turns the server's JSON form description into list rows, and adds the photo and the tagged
 * products to the submitted body. getResults flattens the form but keeps the file field and the
 * product tagger in dedicated fields. A click on the tagger row opens ProductTaggerActivity
 * through the host activity, and PostActivity writes that result back into productTagger. After
 * posting, afterParsePost hands the parsed response back to the caller and finishes the activity.
 */
package com.mividex.views;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.mividex.controllers.ApiController;
import com.mividex.models.ApiObject;
import com.mividex.models.FormFile;
import com.mividex.models.FormObjectSelect;
import com.mividex.models.FormProductTagger;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class PostFragment extends BFormFragment {
    protected static final String TAG = "BPostFragment";

    /**
     * The most recently parsed FormFile field; it is held here and never added to the rows.
     */
    public FormFile image;
    /**
     * The parsed tagger field, which is also a row. PostActivity replaces its taggedProducts when
     * the tagger returns.
     */
    public FormProductTagger productTagger;

    @Override
    protected ArrayList<Object> getResults(JsonNode form) {
        ArrayList<Object> results = new ArrayList<Object>();
        // A form that is not a JSON array yields an empty row list.
        if(form.isArray()){
            for(Iterator<JsonNode> i = form.elements();i.hasNext(); ){
                JsonNode next = i.next();
                if(next.isArray()){
                    // JsonNode.get(int) returns null past the last element, which ends the loop.
                    // Elements of nested arrays are added directly and never touch objectSelect.
                    for(int k=0; next.get(k)!=null; k++){
                        Object o = parseJsonNode(next.get(k));
                        if(o!=null)
                            results.add(o);
                    }
                }else if(next!=null && next.get("type")!=null){
                    Object o = parseJsonNode(next);
                    if(o!=null){
                        // The select's values become rows of their own. Any later typed node
                        // resets objectSelect to null, so it holds a select only when the last typed
                        // top-level node was one.
                        if(o instanceof FormObjectSelect){
                            mAdapter.objectSelect = (FormObjectSelect) o;
                            results.addAll(mAdapter.objectSelect.values);
                        }else{
                            mAdapter.objectSelect = null;
                            if(o instanceof FormFile){
                                image = (FormFile) o;
                            } else if(o instanceof FormProductTagger){
                                productTagger = (FormProductTagger) o;
                                results.add(o);
                            }else{
                                results.add(o);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header views shift list positions, so the header count is subtracted to get the mItems
        // index. Positions outside mItems are ignored.
        int pos = position;
        if (getListView().getHeaderViewsCount() > 0)
            pos = position - getListView().getHeaderViewsCount();
        if (pos >= 0 && pos < mItems.size()) {
            activeRow = pos;

            if (mItems.get(activeRow) instanceof FormProductTagger) {
                onProductTagger();
            }else {
                // The parent receives the original list position, not the adjusted index.
                super.onListItemClick(l,v,position,id);
            }
        }
    }

    public void onProductTagger() {
        Intent i = new Intent(getActivity(), ProductTaggerActivity.class);
        // Only a non-empty list is passed on, so the tagger opens without preselection otherwise.
        if (productTagger != null && productTagger.taggedProducts != null
                && !productTagger.taggedProducts.isEmpty()) {
            i.putExtra(ProductTaggerActivity.TAGGED_ITEMS, productTagger.taggedProducts);
        }
        // Started from the activity so the result arrives in PostActivity.onActivityResult, which
        // updates this fragment.
        getActivity().startActivityForResult(i, PostActivity.ACTIVITY_TAG_PRODUCTS);
    }


    @Override
    public LinkedHashMap<String, Object> getPostBody() {
        LinkedHashMap<String, Object> postBody = super.getPostBody();

        if(mImageFile!=null)
            postBody.put("image", mImageFile);
        
        // A non-null but empty list still adds "products", with a null value, because
        // getTaggedProductIds returns null for it.
        if (productTagger != null && productTagger.taggedProducts != null) {
            postBody.put("products", getTaggedProductIds());
        }

        return postBody;
    }

    /**
     * Joins the tagged products' ciphered_id values with commas and no trailing comma; for ids a,
     * b and c it returns "a,b,c". It returns null when there is no tagger or no products.
     */
    public String getTaggedProductIds() {
        int i = 0;
        String s = null;
        if (productTagger != null && productTagger.taggedProducts != null
                && !productTagger.taggedProducts.isEmpty()) {
            s = new String();
            for (ApiObject o : productTagger.taggedProducts) {
                s += o.ciphered_id;
                i++;
                if (i < productTagger.taggedProducts.size())
                    s += ",";
            }
        }

        return s;
    }

    @Override
    protected void afterParsePost(JsonNode root){
        Intent d = new Intent();
        // Without a "response" node the result intent carries no posted item.
        if(root.has("response")){

            ApiController a = new ApiController(getActivity());
            ApiObject o = a.parseItem(root.get("response"));

            Log.d(TAG, "TODO: make into an object and pass back: " + o);
            d.putExtra(PostActivity.POSTED_ITEM, o);
        }
        // Every parsed post ends the activity with POSTED_RESULT_CODE, whether or not an item was
        // attached.
        getActivity().setResult(PostActivity.POSTED_RESULT_CODE, d);
        getActivity().finish();
    }
}

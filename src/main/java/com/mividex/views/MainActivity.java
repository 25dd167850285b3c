package com.mividex.views;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.mividex.R;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.CommerceController;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.PostController;
import com.mividex.controllers.StartupController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DeviceHelper;
import com.mividex.helpers.DialogHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Section;

import java.util.ArrayList;

/**
 * The launcher. Shows the shop home, pings the beacon and lists the sections it names, and offers
 * the search, cart and account entries in the action bar, and while signed in the photo and topic posts.
 */
public class MainActivity extends BFragmentActivity implements StartupController.StartupListener, CommerceController.CommerceListener {
	private static final int SEARCH_ITEM = 1;
	private static final int CART_ITEM = 2;
	private static final int ACCOUNT_ITEM = 3;
	private static final int PHOTO_ITEM = 4;
	private static final int TOPIC_ITEM = 5;
	private static final int FIRST_SECTION_ITEM = 100;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		StartupController.getInstance(getApplicationContext()).addStartupListener(this);
		if (StartupController.getInstance().sectionsUrl != null) {
			loadSections();
		}
	}

	@Override
	protected String getUrl() {
		return DeviceHelper.isTablet(this) ? ApiHelper.getUrl(ApiHelper.TABLET_SHOP_URL_TOKEN) : ApiHelper.shopUrl();
	}

	@Override
	protected void onStart() {
		super.onStart();
		StartupController.getInstance().pingBeacon();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommerceController.getInstance(this).addListener(this);
		CommerceController.getInstance(this).updateCartCount();
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		CommerceController.getInstance(this).removeListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		StartupController.getInstance().removeStartupListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SEARCH_ITEM, Menu.NONE, "Search");
		menu.add(Menu.NONE, CART_ITEM, Menu.NONE, "Cart (" + CommerceController.getInstance(this).getCartItemCount() + ")");
		menu.add(Menu.NONE, ACCOUNT_ITEM, Menu.NONE, LoginController.getInstance(this).isLoggedIn() ? "Account" : "Sign In");
		if (LoginController.getInstance(this).isLoggedIn()) {
			menu.add(Menu.NONE, PHOTO_ITEM, Menu.NONE, "Post a Photo");
			menu.add(Menu.NONE, TOPIC_ITEM, Menu.NONE, "New Topic");
		}
		if (ApiHelper.sections != null) {
			for (int i = 0; i < ApiHelper.sections.size(); i++) {
				menu.add(Menu.NONE, FIRST_SECTION_ITEM + i, Menu.NONE, String.valueOf(ApiHelper.sections.get(i)));
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		if (item.getItemId() == SEARCH_ITEM) {
			DialogHelper.alertInputDialogFor(this, "Search", null, null, "Search products", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						search(((EditText) ((Dialog) dialog).findViewById(R.id.editText)).getText().toString());
					}
				}
			}).show(getSupportFragmentManager(), "SEARCH_DIALOG");
		} else if (item.getItemId() == CART_ITEM) {
			// Only signed-in users have a cart: a signed-out user signs in first.
			i = new Intent(this, LoginController.getInstance(this).isLoggedIn() ? CartActivity.class : UserPanelActivity.class);
		} else if (item.getItemId() == ACCOUNT_ITEM) {
			if (LoginController.getInstance(this).isLoggedIn()) {
				i = new Intent(this, BFormActivity.class);
				i.putExtra(BFormActivity.FORM_URL, ApiHelper.getUrl(ApiHelper.SETTINGS_URL_TOKEN));
			} else {
				i = new Intent(this, UserPanelActivity.class);
			}
		} else if (item.getItemId() == PHOTO_ITEM || item.getItemId() == TOPIC_ITEM) {
			// Null for a user without the permission to post: the profile upgrade instead.
			PostController pc = PostController.getInstance(this);
			i = item.getItemId() == PHOTO_ITEM ? pc.addPhoto(null) : pc.addTopic(null);
			if (i == null) {
				i = ApiHelper.getUpgradeIntent(this, R.string.upgrade_all);
			}
		} else if (item.getItemId() >= FIRST_SECTION_ITEM && ApiHelper.sections != null
				&& ApiHelper.sections.get(item.getItemId() - FIRST_SECTION_ITEM) instanceof Section) {
			Section s = (Section) ApiHelper.sections.get(item.getItemId() - FIRST_SECTION_ITEM);
			i = new Intent(this, BFragmentActivity.class);
			i.putExtra(BFragmentActivity.URL, ApiHelper.getSectionUrl(s));
			i.putExtra(BIFragment.BLIST_CATORIES_KEY, s);
		} else {
			return super.onOptionsItemSelected(item);
		}
		if (i != null) {
			startActivity(i);
		}
		return true;
	}

	/**
	 * An empty query is ignored.
	 */
	public void search(String query) {
		if (query.trim().length() == 0) {
			return;
		}
		Bundle appData = new Bundle();
		appData.putString(SearchActivity.TYPE_KEY, "product");
		appData.putString(SearchActivity.BASE_URL_KEY, ApiHelper.getUrl("product"));
		Intent i = new Intent(this, SearchActivity.class);
		i.setAction(Intent.ACTION_SEARCH);
		i.putExtra(SearchManager.QUERY, query);
		i.putExtra(SearchManager.APP_DATA, appData);
		startActivity(i);
	}

	private void loadSections() {
		new AsyncTask<String, Void, ArrayList<ApiObject>>() {
			private BError error;

			@Override
			protected ArrayList<ApiObject> doInBackground(String... urls) {
				ApiController api = new ApiController(getApplicationContext());
				ArrayList<ApiObject> sections = api.parse(api.dataFor(urls[0], null, null));
				error = api.error;
				return sections;
			}

			@Override
			protected void onPostExecute(ArrayList<ApiObject> sections) {
				if (error != null) {
					onStartupError(error);
				} else if (sections != null) {
					ApiHelper.sections = sections;
					supportInvalidateOptionsMenu();
				}
			}
		}.execute(StartupController.getInstance().sectionsUrl);
	}

	/* Startup Listener */

	@Override
	public void onStartupError(BError error) {
		if (!isFinishing()) {
			showError(error);
		}
	}

	@Override
	public void shouldAlert(String title, String text, String url, boolean cancelable) {
		DialogHelper.alertDialogFor(title, text).show(getSupportFragmentManager(), DialogHelper.ERROR_DIALOG);
	}

	@Override
	public void onSectionsVersionChanged() {
		loadSections();
	}

	/* Commerce Listener */

	@Override
	public void didUpdate(int action) {
		supportInvalidateOptionsMenu();
	}

	@Override
	public void didFail(int action, BError error) {
	}
}

/*
 * Fetches text from the server or from a raw resource and turns JSON responses into model objects.
 * dataFor builds a GET, or a multipart POST when a body is present, and adds the app's fixed
 * headers plus any caller headers. It runs the request on the shared HttpClient and context and
 * returns the body as one string, handing the response headers to AnalyticsController and
 * StartupController. parse then maps that string to ApiObject instances chosen by each node's
 * "type" field, recursing into arrays and nested "items". Failures are not thrown but recorded in
 * the error field.
 */
package com.mividex.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.models.ApiObject;
import com.mividex.models.Article;
import com.mividex.models.Brand;
import com.mividex.models.Carousel;
import com.mividex.models.Comment;
import com.mividex.models.Herosel;
import com.mividex.models.Image;
import com.mividex.models.ImageFile;
import com.mividex.models.Offer;
import com.mividex.models.Photo;
import com.mividex.models.Product;
import com.mividex.models.ProductCollection;
import com.mividex.models.Review;
import com.mividex.models.Section;
import com.mividex.models.Tag;
import com.mividex.models.TitledCarousel;
import com.mividex.models.Topic;
import com.mividex.models.User;
import com.mividex.models.Variant;
import com.mividex.models.Video;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HttpContext;

public class ApiController {
	private static final String TAG = "ApiController";

	private static final String ITEMS_KEY = "items";
	/**
	 * Holds the last URL requested; it is set even when the request then stops for lack of
	 * network.
	 */
	public String mUrlString = null;
	public Context context;
	
	public HttpClient httpClient;
	public HttpContext httpContext;
	public ObjectMapper mMapper = new ObjectMapper();
	
	/**
	 * Reset to null at the start of each dataFor call; parse and parseItem can set it but never
	 * clear it.
	 */
	public BError error = null;

	public ApiController() {
		this(null);
	}
	
	public ApiController(Context ctx) {
		// With a null ctx the context field stays null, and the client is built from that null
		// context.
		if (ctx != null) this.context = ctx;
		this.httpClient = ApiHelper.getClient(this.context);
		this.httpContext = ApiHelper.getHttpContext();
		
		// prevent failure on unexpected properties
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	// Without a context the network is assumed to be available
	private boolean isNetworkAvailable() {
		if(this.context != null) {
	        ConnectivityManager cm =
	            (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        // Any active network counts as available, whether or not it is connected yet.
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();    
	        return activeNetwork != null;
		}
		
		return true;
	}
	
	// Reads a raw resource into a string
	public String dataFor(int fileResource, Context context) {
		InputStream in = context.getResources().openRawResource(fileResource);
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		StringBuilder total = null;
		try {
			total = new StringBuilder(in.available());
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				r.close();
			} catch (IOException e) {
			}
		}
		return total.toString();
	}
	
	// POST is used only when a body is given
	public String dataFor(String urlString, HashMap<String, String> header, HashMap<String, ?> postBody) {
		// An empty but non-null body still produces a POST.
		return dataFor(urlString, header, postBody, false);
	}
	
	// Request the data from server, either as GET or POST
	@SuppressLint("NewApi")
	public String dataFor(String urlString, HashMap<String, String> header, HashMap<String, ?> postBody, boolean forcePost) {
		String response = null;
		HttpResponse httpResponse = null;
		this.error = null;

		// A null URL returns null with error left null and mUrlString unchanged.
		if (urlString == null) return null;
		this.mUrlString = urlString;
		
		if (!this.isNetworkAvailable()) {
			this.error = ErrorController.noInternetError();
			return null;
		}
		
		// With forcePost, a missing body becomes an empty one, so a POST with an empty multipart
		// entity is sent.
		if (forcePost && postBody == null) {
			postBody = new HashMap<String, String>();
		}
		
		HttpUriRequest httpRequest = null;		// base class for (post & get)
		
		try {
			URL url = new URL(urlString); // the URL to retrieve
			if (url == null) return null;
			
			// this logic allows us to make post and  get requests using the same code for each
			String reqtype = postBody == null ? "GET" : "POST";
			
			// build the HttpGet or HttpPost
			if (reqtype.equalsIgnoreCase("GET")) {
				httpRequest = new HttpGet(urlString);
			}
			else {
				httpRequest = new HttpPost(urlString);
			}
			
			// add headers to each request
			httpRequest.addHeader(ApiHelper.getApiHeader(), ApiHelper.getPlatform() + ":" + ApiHelper.getSecret());
			httpRequest.addHeader(ApiHelper.getAppHeader(), StartupController.getInstance(this.context).uuidString);
			httpRequest.addHeader(ApiHelper.getApiVersionHeader(), ApiHelper.getApiVersion());
			
			if (this.getAddr() != null) {
				httpRequest.addHeader(ApiHelper.getAddrHeader(), this.getAddr());
			}
			// The user header, holding the user's ciphered id, is added only for a logged-in user.
			if (LoginController.getInstance(this.context).isLoggedIn()) {
				httpRequest.addHeader(ApiHelper.getUserHeader(), LoginController.getInstance(this.context).user.ciphered_id);
			}
				
			// App version code
			httpRequest.addHeader(
					ApiHelper.getVersionHeader(),
					Integer.toString(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode)
			);
			
			// Add the user agent
			httpRequest.addHeader("User-Agent", StartupController.getInstance().getUserAgentString());
			
			
			// Caller headers are added after the defaults; addHeader appends, so a repeated name
			// sends both values.
			if (header != null) {
				Map.Entry<String, String> entry;
    			Iterator<Map.Entry<String, String>> values = header.entrySet().iterator();
    			while(values.hasNext()){
    				entry = values.next();
    				httpRequest.addHeader(entry.getKey(), entry.getValue());
    			}
			}

			// if the request is a POST
			if (postBody != null) {
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				Map.Entry<String, ?> entry;
				Iterator<? extends Map.Entry<String, ?>> values = postBody.entrySet().iterator();
				while(values.hasNext()){
					entry = values.next();
					String key = entry.getKey();
					Object val = entry.getValue();
					// ImageFile values are sent as file parts read from their path. Every other
					// value is cast to String, and a non-String value throws, which ends the
					// request as a server error.
					if (val instanceof ImageFile) {
						ImageFile file = (ImageFile)val;
						multipartEntity.addPart(key, new FileBody(new File(file.filepath)));
					} else {
						multipartEntity.addPart(key, new StringBody((String)val, StandardCharsets.UTF_8));
					}
				}
				((HttpPost)httpRequest).setEntity(multipartEntity);
			}
			// execute either GET or POST request 
			httpResponse = this.httpClient.execute(httpRequest, this.httpContext);
			
			// With no entity the method returns null while error stays null, so a null result does
			// not by itself mean a failure.
			if (httpResponse != null && httpResponse.getEntity() != null) {
				if (httpResponse.getAllHeaders() != null) {
					AnalyticsController.checkAnalyticsHeaders(httpResponse.getAllHeaders());
					for (Header h : httpResponse.getAllHeaders()) {
						// The value of each beacon version header is passed to
						// StartupController.deadReckoning.
						if (h.getName().equalsIgnoreCase("Mividex-Beacon-Version")) {
							StartupController.getInstance(this.context).deadReckoning(h.getValue());
						}
					}
				}
				
				InputStream in = httpResponse.getEntity().getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder(in.available());
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				response = total.toString();
			}
		} catch (Exception e) {
			// The request is aborted only when a response had already arrived; exceptions from
			// that step are swallowed.
			if (httpResponse != null) {
				try {
					httpResponse.getStatusLine();
					// Drops the unread body, so the connection is released.
					httpRequest.abort();
				} catch (Exception ignored) {
				}
			}
			e.printStackTrace();
			// Any exception, whether from the network, the URL or the body encoding, ends as the
			// same server error with a null response.
			this.error = ErrorController.serverError();
		}

		return response;
	}
	
	/**
	 * A JSON array yields the list from parseArray. A single object yields a one-element list, or
	 * null when parseItem returns null; for example {"type":"Tag",...} gives [Tag] and [[A,B],C]
	 * gives [A,B,C]. Unreadable JSON leaves content null and sets a server error, while a null
	 * response returns null without touching error.
	 */
	public ArrayList<ApiObject> parse(String response) {
		// Only set if is array or model
		ArrayList<ApiObject> content = null;
		
		try {
			// extract response as JSON
			if( response != null ){
				JsonNode root = mMapper.readTree(response);
				if (root.isArray()) {
					content = parseArray(root);
				}
				else {
					ApiObject item = parseItem(root);
					if (item != null) {
						content = new ArrayList<ApiObject>();
						content.add(item);
					}
				}
			}

		} catch (Exception e) {
			this.error = ErrorController.serverError();
		}
		return content;
	}

	/**
	 * Nested arrays are flattened into the same list, and nodes that parseItem rejects are kept as
	 * null entries, so the result may contain nulls.
	 */
	public ArrayList<ApiObject> parseArray(JsonNode anArray) {
		 ArrayList<ApiObject> output = new ArrayList<ApiObject>();
		 Iterator<JsonNode> items = anArray.elements();
		 while (items.hasNext()) {
			 JsonNode item = items.next();
			 if (item.isArray()) {
				 output.addAll(parseArray(item));
			 }
			 else {
				 output.add(parseItem(item));
			 }
		 }
		 return output;
	}
	
	/**
	 * Returns null for a null node or one without "type". A nested "items" array is parsed first,
	 * by type, and attached only to Carousel, TitledCarousel and Herosel; other types get whatever
	 * Jackson binds from the node itself. An unrecognised type returns null without setting error.
	 */
	public ApiObject parseItem(JsonNode item) {
		if (item == null || item.get("type") == null) return null;
		ApiObject output = null;
		
		String type = item.get("type").textValue();
		JsonNode subItem = item.get(ITEMS_KEY);
		ArrayList<ApiObject> itemCopy = null;
		
		if (subItem != null && subItem.isArray()) {
			itemCopy = parseArray(subItem);
		}
		
		try { 
			if (type != null) {
				if (type.equals("Article")) {
					// Each branch re-serialises the node and binds it to the matching model class.
					output = mMapper.readValue(item.toString(), Article.class); 
				}
				else if (type.equals("Brand")) { 
					output = mMapper.readValue(item.toString(), Brand.class); 
				}
				else if (type.equals("Carousel")) { 
					output = mMapper.readValue(item.toString(), Carousel.class);
					// Replaces the items Jackson bound with the list built through parseItem, so
					// each entry is typed by its own "type" field.
					if (itemCopy != null) ((Carousel)output).items = itemCopy;
				}
				else if (type.equals("TitledCarousel")) { 
					output = mMapper.readValue(item.toString(), TitledCarousel.class);
					if (itemCopy != null) ((Carousel)output).items = itemCopy;
				}else if (type.equals("Herosel")) { 
					output = mMapper.readValue(item.toString(), Herosel.class);
					if (itemCopy != null) ((Carousel)output).items = itemCopy;
				}
				else if (type.equals("Comment")) { 
					output = mMapper.readValue(item.toString(), Comment.class); 
				}
				else if (type.equals("Image")) { 
					output = mMapper.readValue(item.toString(), Image.class); 
				}
				else if (type.equals("Photo")) { 
					output = mMapper.readValue(item.toString(), Photo.class); 
				}
				else if (type.equals("Product")) { 
					output = mMapper.readValue(item.toString(), Product.class); 
				}
				else if (type.equals("ProductCollection")) { 
					output = mMapper.readValue(item.toString(), ProductCollection.class); 
				}
				else if (type.equals("ProductReview")) { 
					output = mMapper.readValue(item.toString(), Review.class); 
				}
				else if (type.equals("Section")) { 
					output = mMapper.readValue(item.toString(), Section.class); 
				}
				else if (type.equals("Tag")) { 
					output = mMapper.readValue(item.toString(), Tag.class); 
				}
				else if (type.equals("ForumTopic")) {
					output = mMapper.readValue(item.toString(), Topic.class); 
				}
				else if (type.equals("Offer")) {
					output = mMapper.readValue(item.toString(), Offer.class); 
				}
				else if (type.equals("User")) {
					output = mMapper.readValue(item.toString(), User.class); 
				}				
				else if (type.equals("ProductVariant")) {
					output = mMapper.readValue(item.toString(), Variant.class); 
				}		
				else if (type.equals("Video")) {
					output = mMapper.readValue(item.toString(), Video.class); 
				}		
			}
		} catch (Exception e) {
			e.printStackTrace();
	        this.error = ErrorController.serverError();
		}
	 
		return output;
	}	

	/**
	 * Returns the Wi-Fi connection's MAC address as WifiManager reports it; with no context the
	 * result is the four-letter text "null", not a null reference.
	 */
	public String getAddr() {
		String identifier = "null";
		if(this.context != null ) {
			WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			 
			 WifiInfo info = manager.getConnectionInfo();
			 if (info != null){
				 identifier = info.getMacAddress();
			 }
		}
		return identifier;
	}
}

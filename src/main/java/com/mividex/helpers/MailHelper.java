/*
 * Builds the text for sharing or emailing an API object: a title, a link, an image URL, an HTML
 * body and a subject line. Each builder checks for Article, Photo, Variant and Video and reads
 * that type's own fields; any other object gets the site name or home page instead.
 * htmlMessageBodyFor and subjectLineFor are assembled from titleFor and urlStringFor.
 */
package com.mividex.helpers;

import com.mividex.models.ApiObject;
import com.mividex.models.Article;
import com.mividex.models.Photo;
import com.mividex.models.Variant;
import com.mividex.models.Video;

public class MailHelper {

	/**
	 * Null and unlisted types fall back to "Mividex", and subjectLineFor compares against that
	 * exact string.
	 */
	public static String titleFor(ApiObject apiObject) {
		
		if (apiObject instanceof Article) {
			return ((Article) apiObject).headline;
		} else if (apiObject instanceof Photo) {
			if (((Photo) apiObject).title != null) {
				return ((Photo) apiObject).title;
			} else {
				// Untitled photos are named after the uploader, so such a photo needs a user with
				// a name.
				return "Photo by " + ((Photo) apiObject).user.name;
			}
		} else if (apiObject instanceof Variant) {
			return ((Variant) apiObject).full_name;
		} else if (apiObject instanceof Video) {
			return ((Video) apiObject).title;
		}
		
		return "Mividex";
	}

	public static String urlStringFor(ApiObject apiObject) {
		
		if (apiObject instanceof Article) {
			return ((Article) apiObject).url;
		} else if (apiObject instanceof Photo) {
			return ((Photo) apiObject).url;
		} else if (apiObject instanceof Variant) {
			return ((Variant) apiObject).url;
		} else if (apiObject instanceof Video) {
			return ((Video) apiObject).url;
		}
		
		return "http://www.mividex.com";
	}
	
	/**
	 * Returns each type's mediumbox-size image URL; other objects get the home page link rather
	 * than an image.
	 */
	public static String imageUrlStringFor(ApiObject apiObject) {
		
		if (apiObject instanceof Article) {
			return ((Article) apiObject).image.mediumbox_url;
		} else if (apiObject instanceof Photo) {
			return ((Photo) apiObject).image.mediumbox_url;
		} else if (apiObject instanceof Variant) {
			return ((Variant) apiObject).image.mediumbox_url;
		} else if (apiObject instanceof Video) {
			return ((Video) apiObject).image.mediumbox_url;
		}
		
		return "http://www.mividex.com";
	}
	
	/**
	 * For an article titled "Sale" at URL U, the body is two line breaks, bold "Sale", a link
	 * whose target and text are both U, and then a "Sent from" line linking to the site.
	 */
	public static String htmlMessageBodyFor(ApiObject apiObject) {
		return "<br/><br/><b>" + titleFor(apiObject) + "</b><br/><a href=\"" + urlStringFor(apiObject) + "\">" 
				+ urlStringFor(apiObject) + "</a><br/><br/>(Sent from <a href=\"http://www.mividex.com/\">Mividex</a>)";

	}

	public static String subjectLineFor(ApiObject apiObject) {
		
		// A real title of exactly "Mividex" cannot be told apart from the fallback and gets the
		// bare subject.
		if (!titleFor(apiObject).equals("Mividex")) {
			return "Mividex: " + titleFor(apiObject);
		} else {
			return "Mividex";
		}
	}
}

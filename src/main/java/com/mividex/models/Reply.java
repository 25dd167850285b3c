package com.mividex.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * API model of a reply, built directly from a raw decoded map rather than by field binding.
 */
public class Reply extends ApiObject {

    public String created;
    public User user;
    public String text;

    private static final long serialVersionUID = -4226638772766659613L;

    /**
     * Copies each field only when its key is present and its value has the expected Java type;
     * anything missing or of another type leaves that field null. A user map creates a User with
     * its id and name, and a nested image map inside it creates an Image. Only the image id, the
     * three box URLs and their dimension lists are copied, and the dimension lists are assigned as
     * the same list objects, not copied.
     */
    public Reply(LinkedHashMap<?,?> rawHashMap) {

        if (rawHashMap.containsKey("created") && rawHashMap.get("created") instanceof String) {
            this.created = (String) rawHashMap.get("created");
        }

        if (rawHashMap.containsKey("text") && rawHashMap.get("text") instanceof String) {
            this.text = (String) rawHashMap.get("text");
        }

        if (rawHashMap.containsKey("user") && rawHashMap.get("user") instanceof LinkedHashMap) {
            this.user = new User();

            // Safe to cast because the instanceof check above has just passed.
            LinkedHashMap<?,?> userHashMap = (LinkedHashMap<?,?>) rawHashMap.get("user");

            if (userHashMap.containsKey("ciphered_id") && userHashMap.get("ciphered_id") instanceof String) {
                this.user.ciphered_id = (String) userHashMap.get("ciphered_id");
            }

            if (userHashMap.containsKey("name") && userHashMap.get("name") instanceof String) {
                this.user.name = (String) userHashMap.get("name");
            }

            if (userHashMap.containsKey("image") && userHashMap.get("image") instanceof LinkedHashMap) {
                this.user.image = new Image();

                LinkedHashMap<?,?> imageHashMap = (LinkedHashMap<?,?>) userHashMap.get("image");

                if (imageHashMap.containsKey("ciphered_id") && imageHashMap.get("ciphered_id") instanceof String) {
                    this.user.image.ciphered_id = (String) imageHashMap.get("ciphered_id");
                }

                if (imageHashMap.containsKey("largebox_url") && imageHashMap.get("largebox_url") instanceof String) {
                    this.user.image.largebox_url = (String) imageHashMap.get("largebox_url");
                }

                if (imageHashMap.containsKey("largebox_dimensions") && imageHashMap.get("largebox_dimensions") instanceof ArrayList) {
                    this.user.image.largebox_dimensions = (ArrayList<Object>) imageHashMap.get("largebox_dimensions");
                }

                if (imageHashMap.containsKey("mediumbox_url") && imageHashMap.get("mediumbox_url") instanceof String) {
                    this.user.image.mediumbox_url = (String) imageHashMap.get("mediumbox_url");
                }

                if (imageHashMap.containsKey("mediumbox_dimensions") && imageHashMap.get("mediumbox_dimensions") instanceof ArrayList) {
                    this.user.image.mediumbox_dimensions = (ArrayList<Object>) imageHashMap.get("mediumbox_dimensions");
                }

                if (imageHashMap.containsKey("smallbox_url") && imageHashMap.get("smallbox_url") instanceof String) {
                    this.user.image.smallbox_url = (String) imageHashMap.get("smallbox_url");
                }

                if (imageHashMap.containsKey("smallbox_dimensions") && imageHashMap.get("smallbox_dimensions") instanceof ArrayList) {
                    this.user.image.smallbox_dimensions = (ArrayList<Object>) imageHashMap.get("smallbox_dimensions");
                }

            }
        }

        // Fixes the type tag here because the raw map is not consulted for it.
        this.type = "Reply";
        // Builds an id from the author's id and the text, since the map gives no id for the reply.
        // String concatenation turns nulls into the text "null": author "u1" with text "Hi" gives
        // "u1-Hi", and no user gives "null-Hi".
        this.ciphered_id = (this.user != null ? this.user.ciphered_id : null) + "-" + this.text;
    }
}

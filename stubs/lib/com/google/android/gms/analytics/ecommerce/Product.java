package com.google.android.gms.analytics.ecommerce;

/**
 * Stand-in for Google Play services' ecommerce Product (not available here): holds the product
 * fields; toString gives them for the logged hit.
 */
public class Product {

    private String id;
    private String name;
    private String category;
    private double price;
    private int quantity;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setCategory(String category) {
        this.category = category;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    public Product setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return "{id=" + id + ", name=" + name + ", category=" + category + ", price=" + price
                + ", quantity=" + quantity + "}";
    }
}

package com.obvelio.core.license;

/** A product a license key can cover. */
public enum Product {
    /** ObveLio itself. */
    OBVELIO("obvelio", "ObveLio");

    private final String id;
    private final String displayName;

    Product(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** The id a license key names this product by. */
    public String id() {
        return id;
    }

    /** The product's name as shown to the user. */
    public String displayName() {
        return displayName;
    }
}

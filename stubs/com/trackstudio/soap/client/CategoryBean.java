package com.trackstudio.soap.client;

/** Stand-in for the tracker client's category bean: a category's id and name. */
public class CategoryBean {
    private final String id;
    private final String name;

    public CategoryBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

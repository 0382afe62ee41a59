/*
 * Holds one group for the expandable categories list: a title and its sub-categories, both fixed
 * at construction, plus a settable id and a public url field.
 */
package com.app.radio.ui.exapandable;

import com.app.radio.models.Category;

import java.util.List;

/**
 * A group of the categories list: a title and its sub-categories.
 */
public class ExpandableCategory {
    /**
     * Stays 0 until setId is called, since the constructor does not set it.
     */
    private long id;
    private final String title;
    private final List<Category> categories;
    public String url;

    public ExpandableCategory(String title, List<Category> categories) {
        this.title = title;
        this.categories = categories;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public List<Category> getCategories() {
        return categories;
    }
}

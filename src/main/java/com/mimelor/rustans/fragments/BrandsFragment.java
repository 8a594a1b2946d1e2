/*
 * Placeholder screen on the shared MimelorFragment base: it inflates activity_mimelor_fragment,
 * returns false from each update and database hook and leaves each load, init and refresh step
 * empty, so only the layout shows.
 */
package com.mimelor.rustans.fragments;

import com.mimelor.rustans.R;

public class BrandsFragment extends MimelorFragment{

    public BrandsFragment() {
        super(R.layout.activity_mimelor_fragment);
    }

    @Override
    boolean shouldUpdateContent() {
        return false;
    }

    @Override
    boolean updateContentInBackground() {
        return false;
    }

    @Override
    boolean shouldLoadDatabaseIfRequired() {
        return false;
    }

    @Override
    void loadContentInBackground() {

    }

    @Override
    void loadView() {

    }

    @Override
    void initializeView() {

    }

    @Override
    void refreshView() {

    }
}

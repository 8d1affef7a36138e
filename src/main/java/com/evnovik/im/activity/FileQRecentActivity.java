/*
 * Opens a file screen with the toolbar search shown and given a listener whose callbacks have
 * empty bodies. It can also launch the system directory picker.
 */
package com.evnovik.im.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.widget.SearchToolbar;

public final class FileQRecentActivity
    extends BaseToolbarActivity {






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evnovik.im.R.layout.activity_file_recent);
        String title = getString(com.evnovik.im.R.string.file);
        setTitle(title);
        initSearch();
    }

    private final void initSearch() {
        searchIconOpen();
        SearchToolbar searchToolbar = getSearchToolbar();
        // When there is no search toolbar, no listener is attached.
        if (searchToolbar != null) {
            searchToolbar.setListener(new SearchToolbar.SearchListener() {
                public void onSearchClosed() {
                }

                public void onQueryTextSubmit(String query) {
                }

                public void onSearchTextChange(String newText) {
                }
            });
        }

    }

    private final void openDirectory() {
        // This is the action behind Intent.ACTION_OPEN_DOCUMENT_TREE, which lets the user pick a
        // directory.
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // The request code equals OPEN_DIRECTORY_REQUEST_CODE in FileQRecentActivityKt;
        // onActivityResult uses it to tell this result apart.
        startActivityForResult(intent, 61726);
    }


}

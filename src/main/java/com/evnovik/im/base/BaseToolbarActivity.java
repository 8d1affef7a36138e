package com.evnovik.im.base;

import com.evnovik.im.common.activity.ToolbarActivity;

/**
 * The base of the app's screens with a toolbar; the toolbar, search and loading prompt come from
 * ToolbarActivity.
 */
public abstract class BaseToolbarActivity extends ToolbarActivity {
}

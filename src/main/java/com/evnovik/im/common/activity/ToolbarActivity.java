package com.evnovik.im.common.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evnovik.im.common.R;
import com.evnovik.im.common.widget.SearchToolbar;
import com.google.android.material.appbar.AppBarLayout;
import com.gyf.immersionbar.ImmersionBar;

/**
 * A screen under a toolbar (activity_base_toolbar): back arrow, centred title, a text button and a
 * search icon on the right, a search toolbar that opens over it, and a loading prompt over the
 * content. setContentView puts the screen's layout under the toolbar and then calls initView.
 */
public abstract class ToolbarActivity extends CommonActivity {
    private Toolbar tbNavigation;
    private AppBarLayout appBar;
    private TextView tvTitle;
    private TextView textRightView;
    private ImageView searchIcon;
    private SearchToolbar searchToolbar;
    private View border;
    private View promptView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Screens under a toolbar get the immersion status bar; see CommonActivity. */
    @Override
    public boolean isNormal() {
        return false;
    }

    @Override
    protected void initView() {
    }

    @Override
    public void setContentView(int layoutResID) {
        View content = LayoutInflater.from(this).inflate(layoutResID, new FrameLayout(this), false);
        setContentView(content);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_base_toolbar);
        appBar = findViewById(R.id.appBarBase);
        tbNavigation = findViewById(R.id.tbNavigation);
        tvTitle = findViewById(R.id.tvTitle);
        textRightView = findViewById(R.id.tvRightButton);
        searchIcon = findViewById(R.id.ivSearchIcon);
        searchToolbar = findViewById(R.id.searchToolbar);
        border = findViewById(R.id.vToolbarBorder);
        promptView = findViewById(R.id.flPrompt);
        FrameLayout container = findViewById(R.id.flBaseContent);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setSupportActionBar(tbNavigation);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        tbNavigation.setNavigationOnClickListener(v -> onBackPressed());
        tvTitle.setText(getTitle());
        initView();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (tvTitle != null) tvTitle.setText(title);
    }

    @Override
    public void onBackPressed() {
        if (searchToolbar != null && searchToolbar.isOpen()) {
            searchToolbar.close();
            return;
        }
        super.onBackPressed();
    }

    public Toolbar getTbNavigation() {
        return tbNavigation;
    }

    /** The toolbar's content starts right after the navigation icon. */
    public void setContentInsetStartWithNavigation() {
        if (tbNavigation != null) tbNavigation.setContentInsetStartWithNavigation(0);
    }

    public TextView getTextRightView() {
        return textRightView;
    }

    /** Shows the text button on the right with this text. */
    public void setRightButtonText(String text) {
        if (textRightView == null) return;
        textRightView.setText(text);
        textRightView.setVisibility(View.VISIBLE);
    }

    public String getRightButtonText() {
        return textRightView == null ? null : textRightView.getText().toString();
    }

    /** A disabled button shows greyed and ignores taps. */
    public void setRightButtonClickEnable(boolean enable) {
        if (textRightView == null) return;
        textRightView.setEnabled(enable);
        textRightView.setClickable(enable);
    }

    public boolean getRightButtonClickEnable() {
        return textRightView != null && textRightView.isEnabled();
    }

    /** A screen that asks for the search icon wires it, so it shows. */
    public View getSearchIcon() {
        setSearchIconVisibility(true);
        return searchIcon;
    }

    public SearchToolbar getSearchToolbar() {
        return searchToolbar;
    }

    /** Shows the search icon; tapping it opens the search toolbar. */
    public void searchIconOpen() {
        setSearchIconVisibility(true);
        if (searchIcon != null) searchIcon.setOnClickListener(v -> searchToolBackDisplay());
    }

    public void setSearchIconVisibility(boolean visible) {
        if (searchIcon != null) searchIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Opens the search toolbar over the toolbar. */
    public void searchToolBackDisplay() {
        if (searchToolbar != null) searchToolbar.open();
    }

    /** Shows or hides the line under the toolbar. */
    public void setBorderEnable(boolean enable) {
        if (border != null) border.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable) hideElevation();
    }

    public void hideElevation() {
        if (appBar != null) appBar.setElevation(0f);
    }

    public void setNavigationIconColor(int color) {
        if (tbNavigation == null) return;
        Drawable icon = tbNavigation.getNavigationIcon();
        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tbNavigation.setNavigationIcon(icon);
        }
    }

    public void setToolbarVisible(boolean visible) {
        if (appBar != null) appBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A transparent status bar with dark icons over the screen (login screens). */
    public void setFullScreenAndBlackTextMode() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).fitsSystemWindows(false).init();
    }

    /** Covers the content with a loading indicator that blocks taps. */
    public void showLoadingPromptView() {
        if (promptView != null) promptView.setVisibility(View.VISIBLE);
    }

    public void dismissPromptView() {
        if (promptView != null) promptView.setVisibility(View.GONE);
    }

    public boolean isPromptViewVisible() {
        return promptView != null && promptView.getVisibility() == View.VISIBLE;
    }
}

/*
 * A toolbar holding a single-line search field. The back arrow calls close. The listener gets text
 * changes while the toolbar is visible, gets the query when the search key or Enter is pressed,
 * and is told when the toolbar closes. The toolbar's visibility is the only open/closed state.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.evnovik.im.common.utils.SoftInputHelper;

/**
 * A toolbar with a search field, shown over a screen's toolbar while searching. Its back arrow
 * closes it; the listener hears the typed text, the submitted query and the closing.
 */
public class SearchToolbar extends Toolbar {
    private final EditText editText;
    private SearchListener listener;

    public SearchToolbar(Context context) {
        this(context, null);
    }

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        // Gives the generated field an id, which Android needs to save and restore its text.
        editText.setId(View.generateViewId());
        editText.setSingleLine(true);
        editText.setBackground(null);
        // Makes the keyboard's action key a search key, which the editor action listener below
        // handles.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setHint(android.R.string.search_go);
        addView(editText, new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        setNavigationOnClickListener(v -> close());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while closed, so the text clearing in close isn't reported as a search.
                if (listener != null && isOpen()) listener.onSearchTextChange(s.toString());
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // The event is null for keyboard action keys, so a hardware Enter is checked
            // separately.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                if (listener != null) listener.onQueryTextSubmit(editText.getText().toString());
                // Consuming the action keeps the keyboard from running its default action.
                return true;
            }
            return false;
        });
    }

    public SearchListener getListener() {
        return listener;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    public boolean isOpen() {
        return getVisibility() == View.VISIBLE;
    }

    /** Shows the search field, focused with the keyboard up. */
    public void open() {
        setVisibility(View.VISIBLE);
        SoftInputHelper.openSoftKeyboard(editText);
    }

    /** Hides the search field, clearing its text, and tells the listener. */
    public void close() {
        // An already-closed toolbar does nothing, so onSearchClosed is not sent twice.
        if (!isOpen()) return;
        SoftInputHelper.closeSoftKeyboard(editText);
        // Hidden before the text is cleared, so afterTextChanged sees the toolbar closed and stays
        // silent.
        setVisibility(View.GONE);
        editText.setText("");
        if (listener != null) listener.onSearchClosed();
    }

    public interface SearchListener {
        void onQueryTextSubmit(String query);

        void onSearchClosed();

        void onSearchTextChange(String text);
    }
}

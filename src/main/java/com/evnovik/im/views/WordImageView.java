package com.evnovik.im.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.evnovik.im.R;

/**
 * A placeholder control: its shape with its word written across it, the content description, or selectedWord while
 * the code has it selected (the video controller's play control is selected while paused: Pause while playing, Play
 * when paused).
 */
public class WordImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CharSequence word;
    private final CharSequence selectedWord;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WordImageView);
        selectedWord = a.getText(R.styleable.WordImageView_selectedWord);
        a.recycle();
        word = getContentDescription();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selectedWord != null) setContentDescription(selected ? selectedWord : word);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence shown = getContentDescription();
        if (shown != null) canvas.drawText(shown.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}

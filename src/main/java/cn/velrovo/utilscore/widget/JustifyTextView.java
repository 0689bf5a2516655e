/*
 * Draws the text itself, line by line from the view's Layout, spreading the characters of each
 * line so that the line fills the measured width. onDraw walks the lines and advances the shared
 * baselineY. drawJustifiedLine reads baselineY and viewWidth, so onDraw must set both first. The
 * last line, and any line ending in a newline, are drawn plainly at x 0. super.onDraw is never
 * called, so only this drawing appears.
 */
package cn.velrovo.utilscore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView {
    private int viewWidth;
    private int baselineY;

    public JustifyTextView(Context cxt) {
        super(cxt);
    }

    public JustifyTextView(Context cxt, @Nullable AttributeSet attrs) {
        super(cxt, attrs);
    }

    public JustifyTextView(Context cxt, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(cxt, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        viewWidth = getMeasuredWidth();
        String text = getText().toString();
        baselineY = 0;

        // Puts the first baseline one text size below the canvas top.
        baselineY += getTextSize();
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        // The line step honours the layout's spacing: a 40 px font height with multiplier 1.5 and
        // add 4 gives 64.
        textHeight = (int) (textHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());
        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            float width = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
            String line = text.substring(lineStart, lineEnd);
            // An empty line ends the loop, so no later line is drawn.
            if ("".equals(line)) {
                break;
            }
            // Only lines before the last are candidates, so the closing line keeps its natural
            // spacing.
            if (i < layout.getLineCount() - 1) {
                if (shouldJustify(line)) {
                    drawJustifiedLine(canvas, lineStart, line, width);
                } else {
                    canvas.drawText(line, 0, baselineY, paint);
                }
            } else {
                canvas.drawText(line, 0, baselineY, paint);
            }
            baselineY += textHeight;
        }
    }

    private boolean shouldJustify(String line) {
        if (line.length() == 0) {
            return false;
        }
        // A line that ends with a newline closes a paragraph and is not stretched.
        return line.charAt(line.length() - 1) != '\n';
    }

    private void drawJustifiedLine(Canvas canvas, int lineStart, String line,
                                   float width) {
        float x = 0;
        // A two-space indent is drawn at its natural width, and the spread applies only to the
        // text after it.
        if (isIndented(lineStart, line)) {
            String s = "  ";
            canvas.drawText(s, x, baselineY, getPaint());
            x += StaticLayout.getDesiredWidth("  ", getPaint());
            line = line.substring(2);
        }
        int spacesCount = line.length() - 1;
        int startIndex = 0;
        // Two leading ideographic spaces are likewise drawn at natural width, and the spread
        // starts after them.
        if (line.length() > 2 && line.charAt(0) == '\u3000'
                && line.charAt(1) == '\u3000') {
            String s = line.substring(0, 2);
            float width2 = StaticLayout.getDesiredWidth(s, getPaint());
            canvas.drawText(s, x, baselineY, getPaint());
            x += width2;
            startIndex += 2;
        }

        // Spare width is measured against the full original line: a 300 px view holding a 240 px
        // line of 7 characters gives 60 / 6 = 10 px per gap.
        float blankWidth = (viewWidth - width) / spacesCount;
        for (int i = startIndex; i < line.length(); i++) {
            String s = "";
            s += line.charAt(i);
            float width2 = StaticLayout.getDesiredWidth(s, getPaint());
            canvas.drawText(s, x, baselineY, getPaint());
            x += width2 + blankWidth;
        }
    }

    /**
     * More than three characters are needed, so at least two remain after dropping the two spaces.
     */
    private boolean isIndented(int lineStart, String line) {
        return line.length() > 3 && line.charAt(0) == ' '
                && line.charAt(1) == ' ';
    }
}

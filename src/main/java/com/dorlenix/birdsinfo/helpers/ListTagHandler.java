/*
 * Renders the custom list tags u_l (bulleted lists), ol (numbered lists) and l_i (their items)
 * during Html parsing. tagStack records the enclosing list types, so its size is the nesting
 * depth, and listIndexStack holds the next number for each open ordered list. Opening an item
 * drops a zero-length marker span at its start. Closing the item replaces that marker with
 * leading-margin and bullet spans that run to the current end of the text.
 */
package com.dorlenix.birdsinfo.helpers;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    /**
     * Shared instance used only to measure the bullet's leading margin when indenting nested
     * bullets.
     */
    private static final BulletSpan bulletSpan = new BulletSpan(10);
    Stack<String> tagStack = new Stack<>();
    Stack<Integer> listIndexStack = new Stack<>();

    /**
     * Removes the most recent marker of the given kind and covers the text from that marker to the
     * end with the given spans. An empty item, whose marker sits at the end, gets no spans.
     */
    private static void applySpansToLastMark(Editable text, Class<?> kind, Object... spans) {
        int len = text.length();
        Object mark = findLastSpan(text, kind);
        int where = text.getSpanStart(mark);
        text.removeSpan(mark);
        if (where != len) {
            for (Object span : spans) {
                // Exclusive at both ends, so text appended after the closed item does not grow
                // these spans.
                text.setSpan(span, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static Object findLastSpan(Spanned text, Class<?> kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);
        if (spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    private static void appendMarker(Editable text, Object mark) {
        int len = text.length();
        // Inclusive at the start only, so this zero-length mark stays at the item's start while
        // the item text is appended after it.
        text.setSpan(mark, len, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("u_l")) {
            if (opening) {
                this.tagStack.push(tag);
            } else {
                this.tagStack.pop();
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                this.tagStack.push(tag);
                this.listIndexStack.push(1);
            } else {
                this.tagStack.pop();
                this.listIndexStack.pop();
            }
        } else if (tag.equalsIgnoreCase("l_i")) {
            if (opening) {
                // Starts each item on a new line so that paragraph spans apply to that item alone.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                // An l_i outside any u_l or ol leaves the stack empty and peek throws, so items
                // must be nested inside a list tag.
                String listTag = this.tagStack.peek();
                if (listTag.equalsIgnoreCase("ol")) {
                    appendMarker(output, new OrderedItemMarker());
                    // Writes the current number, for example "1. " for the first item, then
                    // advances the count for this list only.
                    output.append(this.listIndexStack.peek().toString() + ". ");
                    int index = this.listIndexStack.pop();
                    this.listIndexStack.push(index + 1);
                } else if (listTag.equalsIgnoreCase("u_l")) {
                    appendMarker(output, new UnorderedItemMarker());
                }
            } else if (this.tagStack.peek().equalsIgnoreCase("u_l")) {
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                // At depth 1 the bullet gap is 10 with no margin. At depth 2 the bullet's own
                // margin is subtracted from the gap and the margin becomes 20. Each further level
                // subtracts another 20 from the gap while the margin grows by 20, so depth 3 has a
                // margin of 40.
                int indentation = 10;
                if (this.tagStack.size() > 1) {
                    indentation = 10 - bulletSpan.getLeadingMargin(true);
                    if (this.tagStack.size() > 2) {
                        indentation -= (this.tagStack.size() - 2) * 20;
                    }
                }
                applySpansToLastMark(output, UnorderedItemMarker.class, new LeadingMarginSpan.Standard((this.tagStack.size() - 1) * 20), new BulletSpan(indentation));
            } else if (this.tagStack.peek().equalsIgnoreCase("ol")) {
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                // The net indent is 0 at depth 1 and 20 at every deeper level; at depth 3, for
                // example, it is 40 minus 20.
                int indent = (this.tagStack.size() - 1) * 20;
                if (this.tagStack.size() > 2) {
                    indent -= (this.tagStack.size() - 2) * 20;
                }
                applySpansToLastMark(output, OrderedItemMarker.class, new LeadingMarginSpan.Standard(indent));
            }
        } else if (opening) {
            Log.d("TagHandler", "Found an unsupported tag " + tag);
        }
    }

    private static class OrderedItemMarker {
    }

    private static class UnorderedItemMarker {
    }
}

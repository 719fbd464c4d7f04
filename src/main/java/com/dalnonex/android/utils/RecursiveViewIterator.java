package com.dalnonex.android.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Iterates depth first over a view and all its descendants, the view itself first.
 * An optional ViewProcessor is handed each view as it is reached and may keep the
 * iterator out of that view's children.
 */
public class RecursiveViewIterator implements Iterator<View> {

    public interface ViewProcessor {
        /**
         * @return true when the children of the view must not be traversed
         */
        public boolean process(View view);
    }

    /**
     * Stack of views still to visit; the front is returned next.
     */
    private final LinkedList<View> pending = new LinkedList<View>();
    private final ViewProcessor processor;

    public RecursiveViewIterator(View root) {
        this(root, null);
    }

    public RecursiveViewIterator(View root, ViewProcessor processor) {
        this.processor = processor;
        if (root != null) {
            pending.add(root);
        }
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public View next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        View view = pending.removeFirst();
        // The processor sees each view before its children are pushed, so it decides which
        // subtrees are walked.
        boolean skipChildren = processor != null && processor.process(view);
        if (!skipChildren && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are pushed in reverse onto the front, so child 0 comes out first. For
            // A(B(D), C) the order is A, B, D, C.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                pending.addFirst(group.getChildAt(i));
            }
        }
        return view;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Wraps a BaseAdapter so each row, when AnimationAdapter animates it, slides up from below and
 * tilts from 15 degrees about the X axis back to flat.
 */
package com.selbetix.app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Rows slide up into place like cards; AnimationAdapter fades them in at the same time.
 */
public class CardsAnimationAdapter extends AnimationAdapter {

    public CardsAnimationAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    @Override
    public Animator[] getAnimators(ViewGroup parent, View view) {
        // The start offset is a third of the list's height; in a 900px list a row starts 300px
        // low.
        return new Animator[] {
                ObjectAnimator.ofFloat(view, "translationY", parent.getHeight() / 3f, 0),
                ObjectAnimator.ofFloat(view, "rotationX", 15, 0)
        };
    }
}

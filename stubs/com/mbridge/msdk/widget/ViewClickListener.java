// Stand-in for the Mintegral ad SDK's ViewClickListener: a click listener that hands each click to
// onViewClicked.
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class ViewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        onViewClicked(view);
    }

    protected abstract void onViewClicked(View view);
}

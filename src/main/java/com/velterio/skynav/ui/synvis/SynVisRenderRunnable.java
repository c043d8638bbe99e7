/*
 * Forwards a render notification to the view's fragment, doing nothing while the view has no
 * fragment.
 */
package com.velterio.skynav.ui.synvis;

class SynVisRenderRunnable implements Runnable {
    final SynVisView view;

    SynVisRenderRunnable(SynVisView view){
        this.view = view;
    }

    @Override
    public void run() {
        if(view.fragment != null)
            view.fragment.onSynVisRender();
    }
}

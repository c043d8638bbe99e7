/*
 * Runnable that calls releaseSession on the given XMManager when run.
 */
package com.velterio.skynav.xm;

class XMManagerTask implements Runnable {
    final XMManager m;

    XMManagerTask(XMManager m) {
        this.m = m;
    }

    @Override
    public void run() {
        this.m.releaseSession();
    }

}

package com.velterio.skynav.ui.gpstracks;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.velterio.skynav.NaviatorBaseActivity;
import com.velterio.skynav.R;

/**
 * Options window for playing one track in Google Earth. It reads the track from the int extra "id"
 * and closes when a down touch lands outside its content.
 */
public class GoogleEarthOptions extends NaviatorBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above must come before this call, because Android rejects window
        // features once content is set.
        setContentView(R.layout.google_earth_options);

        // Wire up the Cancel button
        Button cancel = (Button)findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new CancelClickListener(this));

        // Wire up the Play button
        Button play = (Button)findViewById(R.id.btnPlay);
        play.setOnClickListener(new PlayClickListener(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // If the user tapped outside the window,
            // then cancel the dialog
            View v = findViewById(android.R.id.content);
            float x = event.getX();
            float y = event.getY();

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                finish();

            // Every down touch is consumed, inside or outside the content, so the base class never
            // receives it.
            return true;
        }

        // Otherwise delegate to the base implementation
        return super.onTouchEvent(event);
    }
}

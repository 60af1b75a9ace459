// Stand-in for Google Maps' SupportMapFragment: shows a plain coloured placeholder for the map. getMapAsync posts its one
// GoogleMap to the main looper. A tap / long press on the placeholder goes to the map's click / long-click listener as the
// point at the touch (or the view's centre if none), offset from the camera target (see GoogleMap.pointAt).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapPlaceholder(inflater.getContext(), map);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private static class MapPlaceholder extends View {
        private float touchX = Float.NaN;
        private float touchY = Float.NaN;

        MapPlaceholder(Context context, final GoogleMap map) {
            super(context);
            setBackgroundColor(0xFFE5E3DF);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.click(dx(), dy());
                    touchX = touchY = Float.NaN;
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    map.longClick(dx(), dy());
                    touchX = touchY = Float.NaN;
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performLongClick(float x, float y) {
            if (!Float.isNaN(x)) {
                touchX = x;
                touchY = y;
            }
            return super.performLongClick(x, y);
        }

        private float dx() {
            return Float.isNaN(touchX) ? 0 : touchX - getWidth() / 2f;
        }

        private float dy() {
            return Float.isNaN(touchY) ? 0 : touchY - getHeight() / 2f;
        }
    }
}

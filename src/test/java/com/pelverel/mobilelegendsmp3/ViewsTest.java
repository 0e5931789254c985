/*
 * Robolectric checks of two view-related settings. First, the Glide instance built for the
 * application must use ARGB_8888 as its decode format. Second, a DetachingRecyclerView must drop
 * its adapter once it is removed from the window.
 */
package com.pelverel.mobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideTakesDecodeFormatFromManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is private, so it is read through reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void recyclerViewDropsAdapterWhenDetached() {
        // A real activity window lets the view be attached and then detached when it is removed
        // from its parent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item gives the adapter a bound view while the list is attached.
                return 1;
            }
        };
        view.setAdapter(adapter);
        root.addView(view);
        assertSame(adapter, view.getAdapter());

        root.removeView(view);
        // Removing the view from its parent detaches it, and the adapter must be cleared.
        assertNull(view.getAdapter());
    }
}

package com.talvolix.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;

public class StartTest extends TvTest {
  @Test public void startShowsHomeWithItsResources() throws Exception {
    MainActivity tv = start().get();
    ViewGroup content = tv.findViewById(android.R.id.content);
    HomeSurface home = home(tv);
    assertEquals(home, content.getChildAt(0));
    assertEquals(0, field(home, "state"));
    // The default wallpaper decoded through R, and the logo drawn on About and Settings loads.
    assertNotNull(field(home, "background"));
    assertNotNull(tv.getResources().getDrawable(R.drawable.talvolix_icon));
  }
}

package com.rk.rkenterprises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends StubHarness {

    @Test
    public void adminLandsOnTheDashboard() throws Exception {
        signInAdmin();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.nav_dashboard, nav.getSelectedItemId());
        assertEquals("Global Organization", a.getSupportActionBar().getSubtitle().toString());
        waitUntil("dashboard shown", () -> a.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof DashboardFragment);
        assertTrue(a.findViewById(R.id.tv_hero_greeting).isShown());
        nav.setSelectedItemId(R.id.nav_more);
        waitUntil("more shown", () -> a.findViewById(R.id.btn_logout) != null);
    }
}

package com.cydanex.modonoche;

import com.belbelix.sdk.banner.BannerAdPool;
import com.cydanex.modonoche.host.AndroidHost;
import com.cydanex.modonoche.preference.PreferenceHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Runs a test in a started app. Robolectric keeps static fields from one test to the next in the
 * same process, where Android starts a new process; the handler's single instance and the banners
 * cached for the test's activities are dropped after each test, so that the next test starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected AndroidHost host;

    @Before
    public void startHost() {
        host = new AndroidHost();
        // Runs before any subclass's @Before, so every test begins with the app already started
        // and settled.
        host.settle();
    }

    @After
    public void dropProcessState() throws Exception {
        Field instance = PreferenceHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = BannerAdPool.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // Only the static cache's map is emptied; the cache object stays in place.
        Field banners = cache.getType().getDeclaredField("banners");
        banners.setAccessible(true);
        ((Map<?, ?>) banners.get(cache.get(null))).clear();
    }

    /**
     * Null while the service is not running, which several tests assert.
     */
    protected DimScreenService dimScreenService() {
        return (DimScreenService) host.service(DimScreenService.class.getName());
    }
}

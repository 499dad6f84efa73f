package com.cydanex.modonoche;

import com.cydanex.modonoche.host.AndroidHost;
import com.cydanex.modonoche.preference.PreferenceHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Runs a test in a started app. Robolectric keeps static fields from one test to the next in the
 * same process, where Android starts a new process; the handler's single instance is dropped after
 * each test, so that the next Application creates its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected AndroidHost host;

    @Before
    public void startHost() {
        host = new AndroidHost();
        host.settle();
    }

    @After
    public void dropHandler() throws Exception {
        Field instance = PreferenceHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected DimScreenService dimScreenService() {
        return (DimScreenService) host.service(DimScreenService.class.getName());
    }
}

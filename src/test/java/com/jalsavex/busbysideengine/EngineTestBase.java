package com.jalsavex.busbysideengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jalsavex.busbysideengine.utils.Common;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * A host activity and the engine joined to it the way configure joins them (activity stored, then
 * getInstance), with the singletons' state from earlier tests cleared.
 */
public abstract class EngineTestBase {

    protected Application app;
    protected Activity host;
    protected BBSideEngine engine;
    protected Common common = Common.getInstance();

    @Before
    public void joinEngine() {
        app = RuntimeEnvironment.getApplication();
        BBSideEngine.bbSideEngine = null;
        BBMotionHandler.bbMotionHandler = null;
        common.setFlagTestingMode(false);
        common.setAnalysingIncident(false);
        common.setPartnerData(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        engine = BBSideEngine.getInstance(host);
        engine.activity = host;
        BBSideEngine.getInstance(host);
    }

    /** Runs the main looper until the condition holds, as replies come from the io threads. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

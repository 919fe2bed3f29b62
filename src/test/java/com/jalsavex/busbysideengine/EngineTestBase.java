package com.jalsavex.busbysideengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jalsavex.busbysideengine.utils.Common;

import backendstub.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A host activity and the engine joined to it the way configure joins them (activity stored, then
 * getInstance), with the singletons' state from earlier tests cleared, a listener that records the
 * engine's callbacks, and the backend stand-in on the port of the string settings.
 */
public abstract class EngineTestBase {

    protected Application app;
    protected Activity host;
    protected BBSideEngine engine;
    protected Common common = Common.getInstance();
    protected BackendStub backend;
    /** Each callback as {operation, status, payload}. */
    protected final List<Object[]> callbacks = new ArrayList<>();

    @Before
    public void joinEngine() throws IOException {
        backend = new BackendStub(BackendStub.PORT);
        backend.start();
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
        engine.setBBSideEngineListener((status, type, payload) -> callbacks.add(new Object[]{type, status, payload}));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** What a successful licence reply sets: the engine configured, its handlers made. */
    protected void configured() {
        engine.isConfigured = true;
        engine.validateKey();
    }

    /** The payload of the latest callback of this operation, or null. */
    protected JSONObject payload(Constants.BBSideOperation type) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i)[0] == type) {
                return (JSONObject) callbacks.get(i)[2];
            }
        }
        return null;
    }

    protected boolean called(Constants.BBSideOperation type) {
        for (Object[] callback : callbacks) {
            if (callback[0] == type) {
                return true;
            }
        }
        return false;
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

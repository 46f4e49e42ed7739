/*
 * Process-wide fan-out of device envelopes: each hook is called in registration order, its return
 * value ignored, and an exception from one hook is logged under the envelope's device before the
 * next hook runs. Hooks live in a copy-on-write list, so one added during a dispatch first sees
 * the next envelope.
 */
package kros.gate.factory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kros.common.interfaces.IReactor;
import kros.common.toolbox.Log;
import kros.envelope.interfaces.IEnvelope;

/**
 * Передаёт каждый конверт от приборов всем зарегистрированным обработчикам.
 */
public class Envelopes {

    private static final Envelopes INSTANCE = new Envelopes();
    private final List<IReactor> hooks = new CopyOnWriteArrayList<>();

    public static Envelopes getInstance() {
        return INSTANCE;
    }

    public void addHook(IReactor hook) {
        hooks.add(hook);
    }

    public void handle(IEnvelope envelope) {
        for (IReactor hook : hooks) {
            try {
                hook.handle(envelope);
            } catch (Exception ex) {
                Log.log("Envelopes", String.valueOf(envelope.getDevice())).error("hook failed", ex);
            }
        }
    }
}

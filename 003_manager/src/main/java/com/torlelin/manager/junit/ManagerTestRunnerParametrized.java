package com.torlelin.manager.junit;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.Parameterized;

/**
 * Custom implementation of Test runner that injects our ManagerRunListener into the flow
 *
 */
public class ManagerTestRunnerParametrized extends Parameterized {

    public ManagerTestRunnerParametrized(Class<?> klass) throws Throwable {
        super(klass);
    }

    @Override
    public void run(RunNotifier notifier) {
        // Added before super.run so the listener receives events for every parameter set's tests.
        notifier.addListener(new ManagerRunListener());
        super.run(notifier);
    }

}

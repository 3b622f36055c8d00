package com.torlelin.manager.junit;

import com.torlelin.manager.client.TestDataPublisher;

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
        ManagerRunListener listener = new ManagerRunListener();
        notifier.addListener(listener);
        super.run(notifier);
        // Taken off again, as JUnit may share the notifier between classes; it then hears no
        // testRunFinished, so the class's publishes are awaited here.
        notifier.removeListener(listener);
        TestDataPublisher.waitForPublish();
    }

}

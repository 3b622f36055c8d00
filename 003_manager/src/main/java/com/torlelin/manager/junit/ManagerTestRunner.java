package com.torlelin.manager.junit;

import com.torlelin.manager.client.TestDataPublisher;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Custom implementation of Test runner that injects our ManagerRunListener into the flow
 *
 */
public class ManagerTestRunner extends BlockJUnit4ClassRunner {

    public ManagerTestRunner(Class<?> klass) throws InitializationError {
        super(klass);
    }

    @Override
    public void run(RunNotifier notifier) {
        // A new listener is added on each run, so every test class using this runner registers its
        // own.
        ManagerRunListener listener = new ManagerRunListener();
        notifier.addListener(listener);
        super.run(notifier);
        // Taken off again, as JUnit may share the notifier between classes; it then hears no
        // testRunFinished, so the class's publishes are awaited here.
        notifier.removeListener(listener);
        TestDataPublisher.waitForPublish();
    }

}

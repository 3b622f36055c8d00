package com.torlelin.manager.junit;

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
        notifier.addListener(new ManagerRunListener());
        super.run(notifier);
    }

}
